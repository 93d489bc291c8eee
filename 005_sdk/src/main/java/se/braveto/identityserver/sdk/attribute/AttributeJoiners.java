package se.braveto.identityserver.sdk.attribute;

import java.util.Collection;
import java.util.StringJoiner;

import se.braveto.identityserver.sdk.Nullable;

/**
 * The inverse of {@link AttributeSplitters}.
 */
final class AttributeJoiners
{
    private AttributeJoiners()
    {
    }

    /**
     * Joins path parts with ".", skipping empty parts, so ("", "a", "b") gives "a.b".
     */
    static String joinAttributeKeys(Iterable<String> keys)
    {
        StringJoiner joiner = new StringJoiner(AttributeSplitters.ATTRIBUTE_KEY_SEPARATOR);
        for (String key : keys)
        {
            if (!key.isEmpty())
            {
                joiner.add(key);
            }
        }
        return joiner.toString();
    }

    /**
     * Gives the key of a metadata field of an attribute, e.g. "email@authority".
     */
    static String joinAttributeMetadata(AttributeName attributeName, MetaFields metaField)
    {
        // Uses the enum constant's spelling, e.g. "email@name_format", so renaming a MetaFields
        // constant changes the keys.
        return attributeName.getValue() + AttributeSplitters.ATTRIBUTE_METADATA_SEPARATOR + metaField.name();
    }

    static String joinAttributeScopes(Collection<String> scopes)
    {
        // An empty collection gives "".
        return String.join(AttributeSplitters.SPACE, scopes);
    }

    /**
     * Gives "namespace:name", or just the name when the namespace is null or empty.
     */
    static String namespacedAttributeName(@Nullable String namespace, String name)
    {
        return namespace == null || namespace.isEmpty() ? name
                : namespace + AttributeSplitters.ATTRIBUTE_NAMESPACE_SEPARATOR + name;
    }
}
