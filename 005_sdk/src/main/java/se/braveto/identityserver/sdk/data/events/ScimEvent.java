package se.braveto.identityserver.sdk.data.events;

import java.util.Map;

/**
 * A base class for events created in SCIM requests.
 */
public abstract class ScimEvent implements Event
{
    private final String _authenticatedSubject;
    private final String _profileId;

    /**
     * Constructs an event for a SCIM request.
     *
     * @param authenticatedSubject The subject of the resource owner used to authenticate the SCIM request.
     * @param profileId the profile id which created this event
     */
    public ScimEvent(String authenticatedSubject, String profileId)
    {
        _authenticatedSubject = authenticatedSubject;
        _profileId = profileId;
    }

    /**
     * Gets the authenticated subject of the resource owner (user) used to authenticate the SCIM request.
     *
     * @return the authenticated subject of the resource owner (user) used to authenticate the SCIM request
     */
    public String getAuthenticatedSubject()
    {
        return _authenticatedSubject;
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
        // The authenticated subject is written even when null, unlike OAuthEvent, which leaves out
        // null values.
        result.put("authenticatedSubject", getAuthenticatedSubject());
        result.put("profileId", getProfileId());
        return result;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + asMap();
    }
}
