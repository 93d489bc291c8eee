package se.braveto.identityserver.sdk.attribute.scim.v2;

import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;

/**
 * One item of a {@link ComplexAttribute}: a map of sub-attributes, at most one item of which is "primary".
 * Subclasses give copyOf, so that changes return their own type.
 */
@SuppressWarnings("rawtypes")
public abstract class ComplexAttributeValue<T extends ComplexAttributeValue> extends MapAttributeValue
{
    public static final String PRIMARY = "primary";

    protected ComplexAttributeValue(Iterable<Attribute> attributes)
    {
        super(attributes);
    }

    /**
     * Each subclass answers with its own of(other), so changes made through this class come back
     * as the subclass type rather than a plain map value.
     */
    protected abstract T copyOf(MapAttributeValue other);

    /**
     * A missing "primary" or one that is not a Boolean counts as false.
     */
    public boolean isPrimary()
    {
        return Boolean.TRUE.equals(getOptionalValue(PRIMARY, Boolean.class));
    }

    /**
     * @return a copy with "primary" set to false
     */
    public T nonPrimary()
    {
        // super.with returns a plain MapAttributeValue, hence the copyOf wrap.
        return copyOf(super.with(Attribute.of(PRIMARY, false)));
    }
}
