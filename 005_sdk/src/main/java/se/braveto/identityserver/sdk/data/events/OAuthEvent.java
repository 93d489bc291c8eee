package se.braveto.identityserver.sdk.data.events;

import java.util.Map;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.oauth.ClientIdentifier;

/**
 * A base class for events created during OAuth requests.
 */
public abstract class OAuthEvent implements Event
{
    @Nullable
    private final String _requestingClientId;

    @Nullable
    private final String _requestingClientName;

    @Nullable
    private final String _requestingSubject;

    private final String _profileId;

    /**
     * Constructs an event without the requesting client and subject.
     *
     * @param profileId the profile id which created this event
     */
    public OAuthEvent(String profileId)
    {
        _requestingClientId = null;
        _requestingClientName = null;
        _requestingSubject = null;
        _profileId = profileId;
    }

    public OAuthEvent(@Nullable ClientIdentifier requestingClientIdentifier, @Nullable String requestingSubject,
                      String profileId)
    {
        // A null client identifier leaves both client id and name null, matching the profile-only
        // constructor.
        if (requestingClientIdentifier != null)
        {
            _requestingClientId = requestingClientIdentifier.getId();
            _requestingClientName = requestingClientIdentifier.getName();
        }
        else
        {
            _requestingClientId = null;
            _requestingClientName = null;
        }

        _requestingSubject = requestingSubject;
        _profileId = profileId;
    }

    /**
     * Gets the client id of the requesting client, i.e. the client that started the flow.
     *
     * @return the client id of the requesting client
     */
    @Nullable
    public String getRequestingClientId()
    {
        return _requestingClientId;
    }

    /**
     * Gets the client name of the requesting client, i.e. the client that started the flow.
     *
     * @return the client name of the requesting client
     */
    @Nullable
    public String getRequestingClientName()
    {
        return _requestingClientName;
    }

    /**
     * Gets the subject of the requesting resource owner.
     *
     * @return the subject of the requesting resource owner
     */
    @Nullable
    public String getRequestingSubject()
    {
        return _requestingSubject;
    }

    /**
     * Gets the profile id which created the event.
     *
     * @return the profile id which created the event
     */
    public String getProfileId()
    {
        return _profileId;
    }

    @Override
    public Map<String, Object> asMap()
    {
        Map<String, Object> result = Event.super.asMap();

        // Null requesting values are left out of the map entirely rather than stored as null keys.
        putIfNotNull("requestingClientId", getRequestingClientId(), result);
        putIfNotNull("requestingClientName", getRequestingClientName(), result);
        putIfNotNull("requestingSubject", getRequestingSubject(), result);
        // The profile id is always written, even if null; it has no null check like the optional
        // fields.
        result.put("profileId", getProfileId());

        return result;
    }

    private void putIfNotNull(String key, @Nullable Object value, Map<String, Object> map)
    {
        if (value != null)
        {
            map.put(key, value);
        }
    }

    @Override
    public String toString()
    {
        // toString includes every map entry, so it changes whenever a subclass adds entries to
        // asMap().
        return getClass().getSimpleName() + asMap();
    }
}
