package se.braveto.identityserver.sdk.attribute;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.transform.AttributeOrAttributeValueTransformer;

public interface AttributeOrAttributeValue<A>
{
    /**
     * Normalises a transformation path so entries at every list position match the same index-free
     * path.
     */
    static String withoutIndexOnPath(String path)
    {
        // Removes list indices only where a "." follows, e.g. "a[2].b" becomes "a.b"; a trailing
        // index as in "a[2]" is kept.
        return path.replaceAll("\\[\\d+\\]\\.", ".");
    }

    /**
     * Generically transforms this instance, probably recursively transforms all its fields/entries.
     *
     * @param parentPath the path to this instance. If this instance is the root (i.e. the {@link Attributes}
     *                   instance,) then pass the empty string ("").
     *
     * @param transform the transformer to use, both for this instance as well as any new intermediate values.
     *
     * @return the transformed instance, or null if this instance is removed by the transformation.
     */
    @Nullable
    A map(String parentPath, AttributeOrAttributeValueTransformer transform);

    /**
     * @return the plain value of this Attribute or AttributeValue, without any metadata wrapping.
     */
    @Nullable Object getValue();

    /**
     * Returns the plain value of this Attribute or AttributeValue with metadata, if it exists. If no metadata is set,
     * this is the same as calling {@link #getValue()}.
     *
     * @return the plain value of this Attribute or AttributeValue with metadata added.
     */
    @Nullable Object getValueWithMetadata();
}
