/*
 * Marks an account as activated and builds the audit record once, with the username as subject;
 * for username u1 the message reads Account activated for user "u1".
 */
package se.braveto.identityserver.sdk.data.events;

import se.braveto.identityserver.sdk.data.AuditData;

public class ActivatedAccountEvent extends AccountEvent implements AuditableEvent
{
    private static final String AUDIT_TYPE = "account-activated";
    private final AuditData _auditData;

    public ActivatedAccountEvent(String username)
    {
        super(username);
        _auditData = new AuditData.Builder(AUDIT_TYPE, getAuditMessage())
                .subject(username)
                .build();
    }

    @Override
    public AuditData getAuditData()
    {
        return _auditData;
    }

    private String getAuditMessage()
    {
        return String.format("Account activated for user \"%s\"", getUsername());
    }
}
