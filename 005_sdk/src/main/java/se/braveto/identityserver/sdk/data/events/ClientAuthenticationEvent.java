/*
 * Holds the endpoint, client id and profile id of a client authentication event, and exposes them
 * through getters, asMap and toString; unlike the backchannel events it implements Event only, not
 * AuditableEvent.
 */
package se.braveto.identityserver.sdk.data.events;

import java.util.Map;

/**
 * A base class for events about the authentication of a client at an endpoint.
 */
public abstract class ClientAuthenticationEvent implements Event
{
    private final String _endpoint;
    private final String _clientId;
    private final String _profileId;

    protected ClientAuthenticationEvent(String endpoint, String clientId, String profileId)
    {
        _endpoint = endpoint;
        _clientId = clientId;
        _profileId = profileId;
    }

    public String getEndpoint()
    {
        return _endpoint;
    }

    public String getClientId()
    {
        return _clientId;
    }

    public String getProfileId()
    {
        return _profileId;
    }

    @Override
    public Map<String, Object> asMap()
    {
        // Event's default gives a new HashMap, so a null id is kept as a key with a null value
        // rather than dropped.
        Map<String, Object> result = Event.super.asMap();
        result.put("endpoint", getEndpoint());
        result.put("clientId", getClientId());
        result.put("profileId", getProfileId());
        return result;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + asMap();
    }
}
