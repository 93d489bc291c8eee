/*
 * Records a delegation revoked through a SCIM request. The event keeps the delegation itself and
 * builds its audit data from it, with the delegation id as the resource. The SCIM requester is the
 * authenticated subject. asMap adds the delegation's own map to the map of the SCIM base, so the
 * serialized event carries the full delegation.
 */
package se.braveto.identityserver.sdk.data.events;

import java.util.Map;

import se.braveto.identityserver.sdk.data.AuditData;
import se.braveto.identityserver.sdk.data.authorization.Delegation;

/**
 * Event representing the revocation of a delegation. This event is created during SCIM requests.
 *
 * @see AuditableEvent
 */
public final class RevokedDelegationScimEvent extends ScimEvent implements AuditableEvent
{
    private static final String AUDIT_TYPE = "delegation-revoked";
    private final AuditData _auditData;
    private final Delegation _delegation;

    public RevokedDelegationScimEvent(Delegation delegation, String requestingSubject, String profileId)
    {
        super(requestingSubject, profileId);
        // This must come before the audit data is built, because getAuditMessage reads the
        // delegation through getDelegation(). Swapping these two steps would make getDelegation()
        // return null and throw a NullPointerException.
        _delegation = delegation;
        _auditData = new AuditData.Builder(AUDIT_TYPE, getAuditMessage())
                .authenticatedSubject(requestingSubject)
                .subject(delegation.getOwner())
                .client(delegation.getClientId())
                .resource(delegation.getId())
                .build();
    }

    @Override
    public AuditData getAuditData()
    {
        return _auditData;
    }

    private String getAuditMessage()
    {
        Delegation delegation = getDelegation();
        return String.format("Delegation \"%s\" revoked for client \"%s\" and user \"%s\"",
                delegation.getId(),
                delegation.getClientId(),
                delegation.getOwner());
    }

    public Delegation getDelegation()
    {
        return _delegation;
    }

    @Override
    public Map<String, Object> asMap()
    {
        Map<String, Object> result = super.asMap();
        // The delegation is nested as a map under a single key. The SCIM base already puts entries
        // into the map it returns, so adding one more works the same way.
        result.put("delegation", _delegation.asMap());
        return result;
    }
}
