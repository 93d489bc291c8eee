package se.braveto.identityserver.sdk.data.events;

import java.util.Map;

import se.braveto.identityserver.sdk.data.AuditData;

/**
 * Event representing that two accounts have been linked.
 *
 * @see AuditableEvent
 */
public class LinkedAccountEvent extends AccountEvent implements AuditableEvent
{
    private static final String AUDIT_TYPE = "accounts-linked";
    private final AuditData _auditData;
    private final String _localAccountId;
    private final String _linkingAccountManager;
    private final String _foreignAccountId;
    private final String _foreignDomainName;

    public LinkedAccountEvent(String localAccountId, String linkingAccountManager,
                              String foreignAccountId, String foreignDomainName)
    {
        super(localAccountId);
        // Fields must be assigned before getAuditMessage() runs below, since the message reads
        // them through the getters; reordering would put "null" into the audit text.
        _localAccountId = localAccountId;
        _linkingAccountManager = linkingAccountManager;
        _foreignAccountId = foreignAccountId;
        _foreignDomainName = foreignDomainName;
        // Only the local account is recorded as the audit subject; the foreign account appears
        // only in the message text.
        _auditData = new AuditData.Builder(AUDIT_TYPE, getAuditMessage())
                .subject(localAccountId)
                .build();
    }


    /**
     * Get the id of the local account used to log in
     * @return An account id that can be resolved by the Account Manager
     */
    public String getLocalAccountId()
    {
        return _localAccountId;
    }

    /**
     * Get the unique name of the linking account manager
     * @return A linking account manager name
     * @see se.braveto.identityserver.sdk.service.AccountManager
     */
    public String getLinkingAccountManager()
    {
        return _linkingAccountManager;
    }

    /**
     * Get the id of the linked account in the linked domain
     * @return An unique of the linked account, can be an id into the Account Manager, or an external identifier
     */
    public String getForeignAccountId()
    {
        return _foreignAccountId;
    }

    /**
     * Get the unique name of the linked domain
     * @return A linked domain name
     */
    public String getForeignDomainName()
    {
        return _foreignDomainName;
    }

    @Override
    public AuditData getAuditData()
    {
        return _auditData;
    }

    private String getAuditMessage()
    {
        return String.format("Linking \"%s\" (with linking account manager \"%s\") to \"%s\" (in domain \"%s\")",
                getLocalAccountId(),
                getLinkingAccountManager(),
                getForeignAccountId(),
                getForeignDomainName()
                );
    }

    @Override
    public Map<String, Object> asMap()
    {
        // Relies on super.asMap() returning a mutable map, since four entries are added to it.
        Map<String, Object> result = super.asMap();

        result.put("localAccountId", getLocalAccountId());
        result.put("linkingAccountManager", getLinkingAccountManager());
        result.put("foreignAccountId", getForeignAccountId());
        result.put("foreignDomainName", getForeignDomainName());

        return result;
    }

}
