/*
 * Records an OAuth token revocation of a delegation as an auditable event. It is built the same
 * way as the issuance event, with the type delegation-revoked. The audit data separates the
 * requester, given as the authenticated client id and subject, from the party the delegation
 * belongs to, given as the owner and client id. The record is assembled once in the constructor.
 */
package se.braveto.identityserver.sdk.data.events;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.data.AuditData;
import se.braveto.identityserver.sdk.data.authorization.Delegation;
import se.braveto.identityserver.sdk.oauth.ClientIdentifier;

/**
 * Event representing the revocation of a delegation. This event is created during OAuth token revocation requests.
 *
 * @see AuditableEvent
 */
public class RevokedDelegationOAuthEvent extends DelegationOauthEvent implements AuditableEvent
{
    private static final String AUDIT_TYPE = "delegation-revoked";
    private final AuditData _auditData;

    public RevokedDelegationOAuthEvent(Delegation delegation, @Nullable ClientIdentifier requestingClientIdentifier,
                                       @Nullable String requestingSubject, String profileId)
    {
        super(delegation, requestingClientIdentifier, requestingSubject, profileId);
        // Unlike the SCIM revocation event, neither the audit fields nor the message include the
        // delegation id. Only client, owner and requester are recorded.
        _auditData = new AuditData.Builder(AUDIT_TYPE, getAuditMessage())
                .authenticatedClient(requestingClientIdentifier != null ? requestingClientIdentifier.getId() : null)
                .authenticatedSubject(requestingSubject)
                .subject(delegation.getOwner())
                .client(delegation.getClientId())
                .build();
    }

    @Override
    public AuditData getAuditData()
    {
        return _auditData;
    }

    private String getAuditMessage()
    {
        return String.format("Delegation revoked for client \"%s\" and user \"%s\"",
                getDelegation().getClientId(),
                getDelegation().getOwner());
    }
}
