package se.braveto.identityserver.sdk.attribute;

import java.util.Map;

/**
 * An object that can be written out as a map of plain values.
 */
public interface SerializableAsMap
{
    Map<String, Object> asMap();
}
