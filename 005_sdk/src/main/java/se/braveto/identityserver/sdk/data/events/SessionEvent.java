/*
 * Carries the data of an authenticated user's session: its id, subject, ACR, authentication
 * attributes and instant, and the profile, plus either a service provider id or an OAuth profile
 * and client id. Subclasses pick one of the two protected constructors, and both delegate to the
 * private one with the other side set to null. asMap flattens the values into a fresh map for
 * listeners, and toString prints that map after the class name.
 */
package se.braveto.identityserver.sdk.data.events;

import java.time.Instant;
import java.util.Map;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.AuthenticationAttributes;

/**
 * A base class for events about the session of an authenticated user, opened for a service provider or for an
 * OAuth client.
 */
public abstract class SessionEvent implements Event
{
    private final String _sessionId;
    private final String _subject;
    private final String _acr;
    private final AuthenticationAttributes _authenticationAttributes;
    private final Instant _authenticationInstant;
    @Nullable
    private final String _serviceProviderId;
    @Nullable
    private final String _oauthProfileId;
    @Nullable
    private final String _oauthClientId;
    private final String _profileId;

    /**
     * The service provider form: both OAuth values are stored as null.
     */
    protected SessionEvent(String sessionId, String subject, String acr,
                           AuthenticationAttributes authenticationAttributes, Instant authenticationInstant,
                           @Nullable String serviceProviderId, String profileId)
    {
        this(sessionId, subject, acr, authenticationAttributes, authenticationInstant, serviceProviderId, null, null,
                profileId);
    }

    /**
     * The OAuth form: the service provider id is stored as null, so together with the constructor
     * above no event ever holds both a service provider id and an OAuth client id.
     */
    protected SessionEvent(String sessionId, String subject, String acr,
                           AuthenticationAttributes authenticationAttributes, Instant authenticationInstant,
                           @Nullable String oauthProfileId, @Nullable String oauthClientId, String profileId)
    {
        this(sessionId, subject, acr, authenticationAttributes, authenticationInstant, null, oauthProfileId,
                oauthClientId, profileId);
    }

    /**
     * Reached only through the two constructors above, which is what keeps the service provider
     * and OAuth values apart.
     */
    private SessionEvent(String sessionId, String subject, String acr,
                         AuthenticationAttributes authenticationAttributes, Instant authenticationInstant,
                         @Nullable String serviceProviderId, @Nullable String oauthProfileId,
                         @Nullable String oauthClientId, String profileId)
    {
        _sessionId = sessionId;
        _subject = subject;
        _acr = acr;
        _authenticationAttributes = authenticationAttributes;
        _authenticationInstant = authenticationInstant;
        _serviceProviderId = serviceProviderId;
        _oauthProfileId = oauthProfileId;
        _oauthClientId = oauthClientId;
        _profileId = profileId;
    }

    public String getSessionId()
    {
        return _sessionId;
    }

    public String getSubject()
    {
        return _subject;
    }

    public String getAcr()
    {
        return _acr;
    }

    public AuthenticationAttributes getAuthenticationAttributes()
    {
        return _authenticationAttributes;
    }

    public Instant getAuthenticationInstant()
    {
        return _authenticationInstant;
    }

    @Nullable
    public String getServiceProviderId()
    {
        return _serviceProviderId;
    }

    @Nullable
    public String getOauthProfileId()
    {
        return _oauthProfileId;
    }

    @Nullable
    public String getOauthClientId()
    {
        return _oauthClientId;
    }

    public String getProfileId()
    {
        return _profileId;
    }

    /**
     * The service provider and OAuth values are left out when they are not set.
     */
    @Override
    public Map<String, Object> asMap()
    {
        Map<String, Object> result = Event.super.asMap();
        result.put("sessionId", getSessionId());
        result.put("subject", getSubject());
        result.put("acr", getAcr());
        // Stored as its own map rather than as the object, and throws NullPointerException if the
        // event was built with null authentication attributes.
        result.put("authenticationAttributes", getAuthenticationAttributes().asMap());
        // The Instant itself is stored, not a formatted string.
        result.put("authenticationInstant", getAuthenticationInstant());
        // Unlike the fields put above, an unset service provider or OAuth value leaves its key out
        // instead of mapping it to null.
        putIfNotNull(result, "serviceProviderId", getServiceProviderId());
        putIfNotNull(result, "oauthProfileId", getOauthProfileId());
        putIfNotNull(result, "oauthClientId", getOauthClientId());
        result.put("profileId", getProfileId());
        return result;
    }

    private static void putIfNotNull(Map<String, Object> map, String key, @Nullable Object value)
    {
        if (value != null)
        {
            map.put(key, value);
        }
    }

    @Override
    public String toString()
    {
        // The class name is followed by the map's text, whose entry order follows the HashMap and
        // is not fixed.
        return getClass().getSimpleName() + asMap();
    }
}
