package se.braveto.identityserver.sdk.data.events;

import java.util.Map;

import se.braveto.identityserver.sdk.data.AuditData;

/**
 * Event representing that two accounts are no longer linked.
 *
 * @see AuditableEvent
 */
public class UnlinkedAccountEvent extends AccountEvent implements AuditableEvent
{
    private static final String AUDIT_TYPE = "accounts-unlinked";
    private final AuditData _auditData;
    private final String _localAccountId;
    private final String _linkingAccountManager;
    private final String _foreignSubject;
    private final String _foreignDomainName;

    public UnlinkedAccountEvent(String localAccountId, String linkingAccountManager,
                                String foreignSubject, String foreignDomainName)
    {
        // As in LinkedAccountEvent, fields are set before the audit message is built from them.
        super(localAccountId);
        _localAccountId = localAccountId;
        _linkingAccountManager = linkingAccountManager;
        _foreignSubject = foreignSubject;
        _foreignDomainName = foreignDomainName;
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
    public String getForeignSubject()
    {
        return _foreignSubject;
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
        // The second placeholder is labelled as a domain but is filled with the linking account
        // manager name.
        return String.format("Unlinking \"%s\" (in domain \"%s\") from \"%s\" (in domain \"%s\")",
                getLocalAccountId(),
                getLinkingAccountManager(),
                getForeignSubject(),
                getForeignDomainName()
                );
    }

    @Override
    public Map<String, Object> asMap()
    {
        Map<String, Object> result = super.asMap();

        result.put("localAccountId", getLocalAccountId());
        result.put("linkingAccountManager", getLinkingAccountManager());
        // The key is foreignSubject, whereas LinkedAccountEvent uses foreignAccountId for the
        // matching value.
        result.put("foreignSubject", getForeignSubject());
        result.put("foreignDomainName", getForeignDomainName());

        return result;
    }
}
