/*
 * Records the issuance of a delegation for auditing. The constructor hands the delegation and the
 * optional requesting client and subject to the parent. It then builds an AuditData in which the
 * subject and client come from the delegation's owner and client id, and the authenticated client
 * and subject come from whoever made the request. The audit data is fixed at construction and
 * returned unchanged.
 */
package se.braveto.identityserver.sdk.data.events;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.data.AuditData;
import se.braveto.identityserver.sdk.data.authorization.Delegation;
import se.braveto.identityserver.sdk.oauth.ClientIdentifier;

/**
 * Event representing the issuance of a delegation.
 *
 * @see AuditableEvent
 */
public class IssuedDelegationOAuthEvent extends DelegationOauthEvent implements AuditableEvent
{
    private static final String AUDIT_TYPE = "delegation-issued";
    private final AuditData _auditData;

    public IssuedDelegationOAuthEvent(Delegation delegation, @Nullable ClientIdentifier requestingClientIdentifier,
                                      @Nullable String requestingSubject, String profileId)
    {
        super(delegation, requestingClientIdentifier, requestingSubject, profileId);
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
        return String.format("Delegation issued for client \"%s\" and user \"%s\"",
                getDelegation().getClientId(),
                getDelegation().getOwner());
    }
}
