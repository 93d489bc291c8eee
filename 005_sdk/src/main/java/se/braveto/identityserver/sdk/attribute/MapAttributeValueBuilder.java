package se.braveto.identityserver.sdk.attribute;

import java.util.LinkedHashMap;
import java.util.Map;

import se.braveto.identityserver.sdk.Nullable;

/**
 * The mutable maps behind a {@link MapAttributeValue}: one attribute per name (the top-level one), and every
 * attribute by name and authority. The attribute put last for a name is its top-level one, and it is also last
 * among the name's authorities, so building again from the attributes in iteration order gives the same value.
 */
final class MapAttributeValueBuilder
{
    private final Map<String, Attribute> _attributesByName;
    private final Map<String, Map<String, Attribute>> _attributesByNameAndAuthority;

    MapAttributeValueBuilder()
    {
        _attributesByName = new LinkedHashMap<>();
        _attributesByNameAndAuthority = new LinkedHashMap<>();
    }

    MapAttributeValueBuilder(Map<String, Attribute> attributesByName,
                             Map<String, Map<String, Attribute>> attributesByNameAndAuthority)
    {
        // Copies the given maps, inner ones included, so building does not change the caller's
        // maps. The Attribute objects themselves are shared.
        _attributesByName = new LinkedHashMap<>(attributesByName);
        _attributesByNameAndAuthority = copy(attributesByNameAndAuthority);
    }

    /**
     * Puts the attribute as the top-level one of its name, replacing any attribute of the same name and authority.
     *
     * @return the attribute that was the top-level one of this name before, or null if the name is new
     */
    @Nullable
    Attribute put(Attribute attribute)
    {
        String name = attribute.getName().getValue();
        Map<String, Attribute> byAuthority = _attributesByNameAndAuthority.computeIfAbsent(name,
                key -> new LinkedHashMap<>());
        // Removing before putting moves this authority to the end of the LinkedHashMap, because a
        // plain put would keep the old position. This keeps the last-put attribute last among its
        // name's authorities.
        byAuthority.remove(attribute.getAuthority());
        byAuthority.put(attribute.getAuthority(), attribute);

        // The previous top-level attribute may belong to another authority, which stays held under
        // its own key.
        return _attributesByName.put(name, attribute);
    }

    /**
     * Adds the attribute to those already held: a repeated name and authority replaces the earlier attribute, and a
     * new authority is added to the name's other authorities.
     */
    void merge(Attribute attribute)
    {
        // Merging currently behaves exactly like put.
        put(attribute);
    }

    Map<String, Attribute> getCopyOfAttributesByName()
    {
        return new LinkedHashMap<>(_attributesByName);
    }

    Map<String, Map<String, Attribute>> getCopyOfAttributesByNameAndAuthority()
    {
        return copy(_attributesByNameAndAuthority);
    }

    private static Map<String, Map<String, Attribute>> copy(Map<String, Map<String, Attribute>> map)
    {
        Map<String, Map<String, Attribute>> result = new LinkedHashMap<>();
        // Only the outer and inner maps are new; both copies share the attributes.
        map.forEach((name, byAuthority) -> result.put(name, new LinkedHashMap<>(byAuthority)));
        return result;
    }
}
