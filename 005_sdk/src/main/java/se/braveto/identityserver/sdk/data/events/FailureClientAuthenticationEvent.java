/*
 * Records a failed client authentication as an auditable event. The constructor passes the
 * endpoint, client id and profile id to the parent, then builds one AuditData with a fixed type, a
 * formatted message, the endpoint and the client. The audit data is built once, and getAuditData
 * returns that same instance on every call.
 */
package se.braveto.identityserver.sdk.data.events;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.data.AuditData;

/**
 * Event created when authentication of a client fails
 *
 * @see AuditableEvent
 */
public class FailureClientAuthenticationEvent extends ClientAuthenticationEvent implements AuditableEvent
{
    private static final String AUDIT_TYPE = "client-authentication-failure";
    private final AuditData _auditData;

    public FailureClientAuthenticationEvent(String endpoint, String clientId, String profileId)
    {
        super(endpoint, clientId, profileId);
        _auditData = new AuditData.Builder(AUDIT_TYPE, getAuditMessage())
                .endpoint(endpoint)
                .client(clientId)
                .build();
    }

    @Override
    public AuditData getAuditData()
    {
        return _auditData;
    }

    private String getAuditMessage()
    {
        // A null client id is printed by %s as the text null, so a missing id gives a message such
        // as: Failed to authenticate client "null" to access "/token".
        @Nullable String clientId = getClientId();
        return String.format("Failed to authenticate client \"%s\" to access \"%s\"",
                clientId,
                getEndpoint()
                );
    }
}
