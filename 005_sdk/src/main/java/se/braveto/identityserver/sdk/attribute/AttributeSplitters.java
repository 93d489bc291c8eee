/*
 * Splits attribute strings into their parts: namespace and simple name at the last ":", dotted
 * paths into segments, "name@field" metadata pairs, and space-separated scope lists.
 * splitAttributePath removes the namespace before splitting on "." and then joins it back onto the
 * first segment, so dots inside a namespace never become path separators. Each split quotes its
 * separator, so the separator is matched as literal text rather than as a regex.
 */
package se.braveto.identityserver.sdk.attribute;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import se.braveto.identityserver.sdk.NonEmptyList;

final class AttributeSplitters
{
    static final String SPACE = " ";
    static final String ATTRIBUTE_KEY_SEPARATOR = ".";
    private static final char ATTRIBUTE_KEY_SEPARATOR_CHAR = '.';
    static final String ATTRIBUTE_NAMESPACE_SEPARATOR = ":";
    static final String ATTRIBUTE_METADATA_SEPARATOR = "@";

    static NonEmptyList<String> splitAttributePath(String path)
    {
        Map.Entry<String, String> namespaceAndName = splitNamespaceFromAttributeName(path);
        String namespace = namespaceAndName.getKey();
        String simpleName = namespaceAndName.getValue();

        // String.split drops trailing empty strings, so a simple name made only of dots, such as
        // ".", gives no segments and is rejected below.
        List<String> result = splitBy(ATTRIBUTE_KEY_SEPARATOR_CHAR, simpleName);
        if (result.isEmpty())
        {
            throw new IllegalArgumentException("Invalid path: " + path);
        }
        // Only the head segment carries the namespace. With "openid:address.street" the namespace
        // is "openid" and the segments are "address" and "street", and the namespace is joined
        // onto "address" alone.
        String newHead = AttributeJoiners.namespacedAttributeName(namespace, result.get(0));
        return NonEmptyList.of(AttributeCollectionUtils.join(newHead, AttributeCollectionUtils.tailOf(result)));
    }

    /**
     * Given a qualified attribute name, like "openid:sub", returns a {@link Map.Entry} containing the namespace and
     * the simple name, like {@code @Map.Entry("openid", "sub")}.  If the attribute name to split is not fully qualified,
     * we return {@code @Map.Entry("", originalName)}.
     *
     * @param attributeName the maybe fully qualified name of an attribute.
     * @return the namespace and simple name entry.
     */
    static Map.Entry<String, String> splitNamespaceFromAttributeName(String attributeName)
    {
        int namespaceSeparatorIndex = attributeName.lastIndexOf(ATTRIBUTE_NAMESPACE_SEPARATOR);
        // Index above 0 rejects a leading colon and index+1 below length rejects a trailing one,
        // so ":sub" and "openid:" keep the whole string with an empty namespace. Using lastIndexOf
        // puts any earlier colons into the namespace.
        if (namespaceSeparatorIndex > 0 && namespaceSeparatorIndex + 1 < attributeName.length())
        {
            String namespace = attributeName.substring(0, namespaceSeparatorIndex);
            String simpleName = attributeName.substring(namespaceSeparatorIndex + 1, attributeName.length());
            return new AbstractMap.SimpleImmutableEntry<>(namespace, simpleName);
        }
        else
        {
            return new AbstractMap.SimpleImmutableEntry<>("", attributeName);
        }
    }

    static Map.Entry<String, MetaFields> splitAttributeMetadata(String attributeMetadata)
            throws IllegalArgumentException
    {
        String[] parts = attributeMetadata.split(Pattern.quote(ATTRIBUTE_METADATA_SEPARATOR));
        // Trailing empty parts are dropped by split, so "a@" gives one part and "a@b@c" gives
        // three, and both are rejected.
        if (parts.length != 2)
        {
            throw new IllegalArgumentException("Attribute Metadata field is expected to have 2 parts but has " +
                    parts.length);
        }

        return new AbstractMap.SimpleImmutableEntry<>(parts[0], MetaFields.valueOf(parts[1]));
    }

    static List<String> splitAttributeScopes(String text)
    {
        return splitBy(SPACE.codePointAt(0), text);
    }

    private static List<String> splitBy(int separator, String text)
    {
        // Turns the code point back into a one-character string so it can be quoted as a regex
        // literal.
        String separatorString = new String(new int[]{separator}, 0, 1);
        return AttributeCollectionUtils.listOf(text.split(Pattern.quote(separatorString)));
    }

}
