package se.braveto.identityserver.sdk.data.events;

import java.time.Instant;
import java.util.Map;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.AuthenticationAttributes;

/**
 * A base class for events about an interactive login of a user, with the request that ended it.
 */
public abstract class LoginAuthenticationEvent extends SessionEvent
{
    private final RequestEventData _requestEventData;

    /**
     * For a login to a service provider; the OAuth profile and client stay null.
     */
    protected LoginAuthenticationEvent(String sessionId, String subject, String acr,
                                       AuthenticationAttributes authenticationAttributes,
                                       Instant authenticationInstant, @Nullable String serviceProviderId,
                                       String profileId, RequestEventData requestEventData)
    {
        super(sessionId, subject, acr, authenticationAttributes, authenticationInstant, serviceProviderId, profileId);
        _requestEventData = requestEventData;
    }

    /**
     * For a login through an OAuth client; the service provider stays null.
     */
    protected LoginAuthenticationEvent(String sessionId, String subject, String acr,
                                       AuthenticationAttributes authenticationAttributes,
                                       Instant authenticationInstant, @Nullable String oauthProfileId,
                                       @Nullable String oauthClientId, String profileId,
                                       RequestEventData requestEventData)
    {
        super(sessionId, subject, acr, authenticationAttributes, authenticationInstant, oauthProfileId,
                oauthClientId, profileId);
        _requestEventData = requestEventData;
    }

    public RequestEventData getRequestEventData()
    {
        return _requestEventData;
    }

    /**
     * The start of the audit message, which subclasses may replace.
     */
    protected String getAuditMessagePrologue()
    {
        // No trailing full stop, so getAuditMessage can append the target after it.
        return "User \"" + getSubject() + "\" authenticated using ACR \"" + getAcr() + "\"";
    }

    /**
     * The prologue, followed by the service provider or OAuth client logged in to, when set. For example: User
     * "alice" logged in using ACR "pwd" to OAuth client "c1".
     */
    protected String getAuditMessage()
    {
        StringBuilder sb = new StringBuilder(getAuditMessagePrologue());

        @Nullable String serviceProviderId = getServiceProviderId();
        // The SessionEvent constructors set at most one of the service provider and the OAuth
        // client, so at most one target is appended.
        if (serviceProviderId != null)
        {
            sb.append(" to service provider ").append('"').append(serviceProviderId).append('"');
        }

        @Nullable String oauthClientId = getOauthClientId();
        if (oauthClientId != null)
        {
            sb.append(" to OAuth client ").append('"').append(oauthClientId).append('"');
        }

        return sb.toString();
    }

    @Override
    public Map<String, Object> asMap()
    {
        Map<String, Object> result = super.asMap();
        // The request data is nested as its own map; a null request data throws here.
        result.put("requestEventData", getRequestEventData().asMap());
        return result;
    }
}
