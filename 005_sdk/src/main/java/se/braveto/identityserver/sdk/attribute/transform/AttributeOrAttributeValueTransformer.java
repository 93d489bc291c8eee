package se.braveto.identityserver.sdk.attribute.transform;

import java.util.function.BiFunction;

import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.AttributeValue;

/**
 * A pair of functions taking a path and an attribute, or a path and an attribute value. A function returning its
 * input instance leaves it to be descended into, another instance replaces it, and null drops it.
 */
public final class AttributeOrAttributeValueTransformer
{
    private final BiFunction<String, Attribute, Attribute> _attributeTransformer;
    private final BiFunction<String, AttributeValue, AttributeValue> _attributeValueTransformer;

    /**
     * A transformer of attributes only; attribute values are kept as they are.
     */
    public static AttributeOrAttributeValueTransformer attributeTransformer(
            BiFunction<String, Attribute, Attribute> attributeTransformer)
    {
        // The value function hands back its input, so every attribute value is kept and descended
        // into; only the attribute function can replace or drop.
        return new AttributeOrAttributeValueTransformer(attributeTransformer, (path, value) -> value);
    }

    /**
     * Private, and attributeTransformer is the only factory, so the value function here is always
     * that identity function.
     */
    private AttributeOrAttributeValueTransformer(BiFunction<String, Attribute, Attribute> attributeTransformer,
                                                 BiFunction<String, AttributeValue, AttributeValue> attributeValueTransformer)
    {
        _attributeTransformer = attributeTransformer;
        _attributeValueTransformer = attributeValueTransformer;
    }

    public BiFunction<String, Attribute, Attribute> getAttributeTransformer()
    {
        return _attributeTransformer;
    }

    public BiFunction<String, AttributeValue, AttributeValue> getAttributeValueTransformer()
    {
        return _attributeValueTransformer;
    }
}
