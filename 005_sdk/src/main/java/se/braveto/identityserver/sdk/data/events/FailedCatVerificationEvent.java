/*
 * Captures a failed client attestation token check: the client id, the error text and, optionally,
 * the policy that was not met. The constructor builds the audit record once from these fields, and
 * asMap builds its own map instead of extending a shared base one.
 */
package se.braveto.identityserver.sdk.data.events;

import java.util.HashMap;
import java.util.Map;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.data.AuditData;

/**
 * An event thrown when Client Attestation token cannot be verified for some reason.
 */
public final class FailedCatVerificationEvent implements AuditableEvent
{
    private static final String AUDIT_TYPE = "cat-verification-failed";
    private final String _clientId;
    private final String _errorMessage;
    @Nullable
    private final String _unsatisfiedPolicy;
    private final AuditData _auditData;

    public FailedCatVerificationEvent(String clientId, String errorMessage,
                                      @Nullable String unsatisfiedPolicy)
    {
        _clientId = clientId;
        _errorMessage = errorMessage;
        _unsatisfiedPolicy = unsatisfiedPolicy;
        // Must run after all three fields are set because getAuditMessage reads them; the
        // resulting audit data carries no subject or resource.
        _auditData = new AuditData.Builder(AUDIT_TYPE, getAuditMessage()).build();
    }

    private String getAuditMessage()
    {
        StringBuilder sb = new StringBuilder("Client Attestation token from client '")
                .append(_clientId).append("' cannot be verified");

        // With client app, policy p and error expired, the message is Client Attestation token
        // from client 'app' cannot be verified against policy 'p'. expired; without a policy the
        // "against" clause is dropped.
        if (_unsatisfiedPolicy != null)
        {
            sb.append(" against policy '").append(_unsatisfiedPolicy).append("'");
        }

        sb.append(". ").append(_errorMessage);

        return sb.toString();
    }

    public String getClientId()
    {
        return _clientId;
    }

    public String getErrorMessage()
    {
        return _errorMessage;
    }

    public String getUnsatisfiedPolicy()
    {
        return _unsatisfiedPolicy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AuditData getAuditData()
    {
        return _auditData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> asMap()
    {
        // The type key holds the fully qualified class name, and the unsatisfiedPolicy key is
        // added only when a policy is present.
        Map<String, Object> result = new HashMap<>();
        result.put("type", getClass().getName());
        result.put("clientId", _clientId);

        if (_unsatisfiedPolicy != null)
        {
            result.put("unsatisfiedPolicy", _unsatisfiedPolicy);
        }

        result.put("errorMessage", _errorMessage);
        return result;
    }
}
