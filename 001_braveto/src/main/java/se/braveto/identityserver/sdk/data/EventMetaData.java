/*
 * Immutable record of which service published an event, under which role, and when it was
 * published and delivered, exposed through getters and as a string-keyed map.
 */
package se.braveto.identityserver.sdk.data;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import se.braveto.identityserver.sdk.attribute.SerializableAsMap;

public class EventMetaData implements SerializableAsMap
{
    private final String _serviceId;
    private final String _serviceRole;
    private final Instant _publishedInstant;
    private final Instant _deliveredInstant;

    /**
     * Stores values without checks; a null service id or role passes through to asMap as a null
     * value.
     */
    public EventMetaData(String serviceId, String serviceRole, Instant publishedInstant, Instant deliveredInstant)
    {
        _serviceId = serviceId;
        _serviceRole = serviceRole;
        _publishedInstant = publishedInstant;
        _deliveredInstant = deliveredInstant;
    }

    /**
     * The server id that published the event
     */
    public String getServerId()
    {
        return _serviceId;
    }

    /**
     * The service role that published the event
     */
    public String getServiceRole()
    {
        return _serviceRole;
    }

    /**
     * When the event was delivered.
     */
    public Instant getDeliveredInstant()
    {
        return _deliveredInstant;
    }

    /**
     * When the event was published.
     */
    public Instant getPublishedInstant()
    {
        return _publishedInstant;
    }

    /**
     * The serviceId field is stored under the key serverId, and delivered is inserted before
     * published, so toString shows that order; both instants must be non-null, since toString is
     * called on them.
     */
    @Override
    public Map<String, Object> asMap()
    {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("serverId", getServerId());
        result.put("serviceRole", getServiceRole());
        result.put("deliveredInstant", getDeliveredInstant().toString());
        result.put("publishedInstant", getPublishedInstant().toString());
        return result;
    }

    @Override
    public String toString()
    {
        return String.format("EventMetaData%s", asMap());
    }
}
