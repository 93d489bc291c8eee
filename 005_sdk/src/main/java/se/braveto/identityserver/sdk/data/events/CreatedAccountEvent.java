/*
 * Records a local account creation, holding both the posted and the stored attributes, and carries
 * an audit record whose subject is the stored account's username.
 */
package se.braveto.identityserver.sdk.data.events;

import java.util.Map;

import se.braveto.identityserver.sdk.attribute.AccountAttributes;
import se.braveto.identityserver.sdk.data.AuditData;

public class CreatedAccountEvent extends AccountEvent implements AuditableEvent
{
    private static final String AUDIT_TYPE = "account-created";
    private final AuditData _auditData;

    private final AccountAttributes _postedAccount;
    private final AccountAttributes _storedAccount;

    public CreatedAccountEvent(AccountAttributes postedAccount, AccountAttributes storedAccount)
    {
        // The username comes from the stored account, not the posted one, so a value changed
        // during storage is what the event and the audit record show.
        super(storedAccount.getUserName());
        _postedAccount = postedAccount;
        _storedAccount = storedAccount;
        // Built after the account fields are set because the audit message reads the stored
        // account's username.
        _auditData = new AuditData.Builder(AUDIT_TYPE, getAuditMessage())
                .subject(getUsername())
                .build();
    }

    public AccountAttributes getPostedAccount()
    {
        return _postedAccount;
    }

    public AccountAttributes getStoredAccount()
    {
        return _storedAccount;
    }

    @Override
    public AuditData getAuditData()
    {
        return _auditData;
    }

    private String getAuditMessage()
    {
        return String.format("Account created for user \"%s\"", getStoredAccount().getUserName());
    }

    @Override
    public Map<String, Object> asMap()
    {
        Map<String, Object> result = super.asMap();
        result.put("postedAccount", getPostedAccount());
        result.put("storedAccount", getStoredAccount());

        return result;
    }
}
