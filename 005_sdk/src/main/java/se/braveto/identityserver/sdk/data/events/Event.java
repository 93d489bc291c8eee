package se.braveto.identityserver.sdk.data.events;

import java.util.HashMap;
import java.util.Map;

import se.braveto.identityserver.sdk.attribute.SerializableAsMap;

/**
 * An event that the server raises and hands to event listeners.
 */
public interface Event extends SerializableAsMap
{
    /**
     * @return a new mutable map, to which subclasses add their entries
     */
    @Override
    default Map<String, Object> asMap()
    {
        // Subclasses call super.asMap() and put into the result, so the map must be mutable and
        // new on each call.
        return new HashMap<>();
    }
}
