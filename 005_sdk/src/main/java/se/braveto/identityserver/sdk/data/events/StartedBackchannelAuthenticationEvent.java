package se.braveto.identityserver.sdk.data.events;

import java.time.Instant;
import java.util.Map;

import se.braveto.identityserver.sdk.authentication.BackchannelAuthenticatorState;
import se.braveto.identityserver.sdk.data.AuditData;

/**
 * Event representing user authentication has started for a backchannel authentication request.
 *
 * @see AuditableEvent
 */
public final class StartedBackchannelAuthenticationEvent extends BackchannelAuthenticationEvent
{
    private static final String AUDIT_TYPE = "bc-authentication-start";
    private final AuditData _auditData;
    private final String _resolvedSubject;
    private final Instant _startedInstant;

    /**
     * Constructs a new started backchannel authentication event.
     *
     * @param authReqId The backchannel authentication request id
     * @param resolvedSubject The resolved subject
     * @param startedInstant When authentication started
     *
     * @param clientId Id of the OAuth client
     * @param oauthProfileId Id of the OAuth Authorization Server profile
     * @param authenticationProfileId Id of the Authentication profile
     * @param authenticatorIdToState Map of selected authenticator identifier and backchannel authenticator state
     * @param profileId Id of the profile
     */
    public StartedBackchannelAuthenticationEvent(String authReqId,
                                          String resolvedSubject,
                                          Instant startedInstant,
                                          String clientId,
                                          String oauthProfileId,
                                          String authenticationProfileId,
                                          Map<String, BackchannelAuthenticatorState> authenticatorIdToState,
                                          String profileId)
    {
        super(authReqId, clientId, oauthProfileId, authenticationProfileId, authenticatorIdToState, profileId);
        // Both fields must be assigned before getAuditMessage() below reads them; otherwise the
        // message would contain "null".
        _resolvedSubject = resolvedSubject;
        _startedInstant = startedInstant;
        // The OAuth client is recorded both as client and as authenticated client, and the auth
        // request id stands in as the session.
        _auditData = new AuditData.Builder(AUDIT_TYPE, getAuditMessage())
                .client(clientId)
                .subject(_resolvedSubject)
                .authenticatedClient(clientId)
                .session(authReqId)
                .build();
    }

    /**
     * Gets the resolved subject that has started the authentication.
     *
     * @return the resolved subject
     */
    public String getResolvedSubject()
    {
        return _resolvedSubject;
    }

    /**
     * Gets the timestamp of when the user authentication started.
     *
     * @return the timestamp
     */
    public Instant getStartedInstant()
    {
        return _startedInstant;
    }

    private String getAuditMessage()
    {
        // The base text comes from the superclass and is extended with the start instant and the
        // subject in single quotes.
        StringBuilder sb = new StringBuilder(getAuditMessageBase());
        sb.append(" User authentication started")
                .append(" at ").append(_startedInstant)
                .append(" using subject ").append("'").append(_resolvedSubject).append("'");
        return sb.toString();
    }

    @Override
    public AuditData getAuditData()
    {
        return _auditData;
    }

    @Override
    public Map<String, Object> asMap()
    {
        Map<String, Object> eventMap = super.asMap();
        // Uses a snake_case key, while other events use camelCase; the started instant is not
        // added to the map.
        eventMap.put("resolved_subject", _resolvedSubject);
        return eventMap;
    }
}
