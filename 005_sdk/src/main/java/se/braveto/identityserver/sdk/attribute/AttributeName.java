package se.braveto.identityserver.sdk.attribute;

import se.braveto.identityserver.sdk.Nullable;

/**
 * Value is the namespaced name as joined by AttributeJoiners; the namespace is also kept
 * separately for getSimpleName and withName.
 */
public class AttributeName extends FormattedValue<String>
{
    public static final String NAME_KEY = "name";
    public static final String NAME_FORMAT_KEY = "name_format";
    public static final String NAMESPACE_KEY = "namespace";

    // by default, a namespace is not included
    public static final String DEFAULT_NAMESPACE = "";
    private final String _namespace;

    public static final class Format
    {
        public static final String JSON = "json";
        public static final String URI = "uri";
        public static final String LITERAL = "literal";
    }

    public static AttributeName of(String name)
    {
        return new AttributeName(name, "unspecified", null);
    }

    public static AttributeName of(String name, String format)
    {
        return new AttributeName(name, format, null);
    }

    public static AttributeName of(String name, String format, String namespace)
    {
        return new AttributeName(name, format, namespace);
    }

    private AttributeName(String name, String valueFormat, @Nullable String namespace)
    {
        super(AttributeJoiners.namespacedAttributeName(namespace, name), valueFormat);
        // With no explicit namespace, it is taken from the text after splitting on the last ":",
        // so "openid:sub" gives "openid" and a plain "sub" gives the empty string.
        _namespace = (namespace == null) ? tryExtractNamespaceFrom(name) : namespace;
    }

    // the namespace part of the qualified name
    public String getNamespace()
    {
        return _namespace;
    }

    // the simple name (without namespace)
    public String getSimpleName()
    {
        String namespacedName = getValue();
        if (!_namespace.isEmpty())
        {
            // Strips the namespace plus the separator by length, e.g. "openid:sub" with namespace
            // "openid" skips 6 + 1 characters and returns "sub"; with no namespace the name is kept whole.
            return namespacedName.substring(_namespace.length() + AttributeSplitters.ATTRIBUTE_NAMESPACE_SEPARATOR.length());
        }
        return namespacedName;
    }

    /**
     * Creates a new AttributeName from a qualified or simple name, using this instance's format and namespace.
     */
    public AttributeName withName(String name)
    {
        // if the name contains a namespace (i.e. is fully-qualified), then we keep this namespace
        if (name.contains(AttributeSplitters.ATTRIBUTE_NAMESPACE_SEPARATOR))
        {
            // The one-argument-format overload passes a null namespace, so the namespace is
            // extracted from the given qualified name instead.
            return of(name, getFormat());
        }
        // otherwise, we re-use this instance's namespace
        else
        {
            return of(name, getFormat(), getNamespace());
        }
    }

    /**
     * Creates a new AttributeName from this instance's simple name and namespace, using the specified format.
     *
     * @param format the format of the new instance
     * @return the new AttributeName instance
     */
    public AttributeName withFormat(String format)
    {
        // Rebuilds from simple name and namespace so the qualified value is joined again rather
        // than double-prefixed.
        return of(getSimpleName(), format, getNamespace());
    }

    private static String tryExtractNamespaceFrom(String name)
    {
        return AttributeSplitters.splitNamespaceFromAttributeName(name).getKey();
    }
}
