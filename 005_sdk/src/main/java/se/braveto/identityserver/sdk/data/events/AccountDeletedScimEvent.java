/*
 * Records a SCIM account deletion, keeping both the SCIM id and the internal id, and builds an
 * audit record that names the authenticated subject and uses the SCIM id as the resource.
 */
package se.braveto.identityserver.sdk.data.events;

import java.util.Map;

import se.braveto.identityserver.sdk.data.AuditData;

public class AccountDeletedScimEvent extends ScimEvent implements AuditableEvent
{
    private static final String AUDIT_TYPE = "scim-account-deleted";
    private final String _scimAccountId;
    private final String _internalId;
    private final AuditData _auditData;

    public AccountDeletedScimEvent(String authenticatedSubject, String scimAccountId, String internalId,
                                   String profileId)
    {
        super(authenticatedSubject, profileId);
        _scimAccountId = scimAccountId;
        _internalId = internalId;
        // Runs after _scimAccountId is set because the audit message formats it; for id "42" the
        // message is SCIM account "42" deleted.
        _auditData = new AuditData.Builder(AUDIT_TYPE, getAuditMessage())
                .authenticatedSubject(authenticatedSubject)
                .resource(_scimAccountId)
                .build();
    }

    public String getScimAccountId()
    {
        return _scimAccountId;
    }

    public String getInternalId()
    {
        return _internalId;
    }

    @Override
    public AuditData getAuditData()
    {
        return _auditData;
    }

    private String getAuditMessage()
    {
        return String.format("SCIM account \"%s\" deleted", getScimAccountId());
    }

    @Override
    public Map<String, Object> asMap()
    {
        Map<String, Object> result = super.asMap();
        result.put("scimAccountId", _scimAccountId);
        // The internal id appears only in this map and its getter, not in the audit record, which
        // carries the SCIM id.
        result.put("internalId", _internalId);

        return result;
    }
}
