package se.braveto.identityserver.sdk.attribute;

import java.util.Objects;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.AttributeContainer.TypeConversionStrategy;
import se.braveto.identityserver.sdk.attribute.transform.AttributeOrAttributeValueTransformer;

/**
 * An immutable named value, optionally held under an authority (the empty string when there is none).
 */
public class Attribute implements AttributeOrAttributeValue<Attribute>
{
    private final AttributeName _name;
    private final String _authority;
    private final AttributeValue _value;

    public static Attribute of(String name, @Nullable Object value)
    {
        // With no authority given, the empty string is stored, which toString and equals treat as
        // having none.
        return of(AttributeName.of(name), value, "");
    }

    public static Attribute of(AttributeName name, @Nullable Object value)
    {
        return of(name, value, "");
    }

    public static Attribute of(String name, @Nullable Object value, String authority)
    {
        return of(AttributeName.of(name), value, authority);
    }

    /**
     * @param value any value accepted by {@link AttributeValue#of(Object)}
     */
    public static Attribute of(AttributeName name, @Nullable Object value, String authority)
    {
        return new Attribute(name, authority, AttributeValue.of(value));
    }

    /**
     * All three parts must be non-null, so a missing authority is passed as "" and a null value is
     * wrapped by AttributeValue.of first.
     */
    protected Attribute(AttributeName name, String authority, AttributeValue value)
    {
        _name = Objects.requireNonNull(name);
        _authority = Objects.requireNonNull(authority);
        _value = Objects.requireNonNull(value);
    }

    public AttributeName getName()
    {
        return _name;
    }

    public String getAuthority()
    {
        return _authority;
    }

    public AttributeValue getAttributeValue()
    {
        return _value;
    }

    @Override
    public @Nullable Object getValue()
    {
        return _value.getValue();
    }

    @Override
    public @Nullable Object getValueWithMetadata()
    {
        return _value.getValueWithMetadata();
    }

    /**
     * A value held as a list counts as multi-valued.
     */
    public boolean isMultiValued()
    {
        return _value instanceof ListAttributeValue;
    }

    /**
     * The value without conversion ({@link TypeConversionStrategy#STRICT STRICT}); null for a null value.
     *
     * @throws AttributeValueException if the value is not of {@code type}
     */
    public @Nullable <T> T getValueOfType(Class<T> type)
    {
        return getValueOfType(type, TypeConversionStrategy.STRICT);
    }

    public @Nullable <T> T getValueOfType(Class<T> type, TypeConversionStrategy strategy)
    {
        return AttributeValueHelper.getValueOfType(type, this, strategy);
    }

    /**
     * The value converted to {@code type}, or null if it is null or cannot be converted
     * ({@link TypeConversionStrategy#IGNORE_ON_ERROR IGNORE_ON_ERROR}).
     */
    public @Nullable <T> T getOptionalValueOfType(Class<T> type)
    {
        return getOptionalValueOfType(type, TypeConversionStrategy.IGNORE_ON_ERROR);
    }

    /**
     * Same call as the two-argument getValueOfType; only the one-argument forms differ, in the
     * strategy they pick.
     */
    public @Nullable <T> T getOptionalValueOfType(Class<T> type, TypeConversionStrategy strategy)
    {
        return AttributeValueHelper.getValueOfType(type, this, strategy);
    }

    public Attribute withName(String name)
    {
        // The new name comes from the current AttributeName, while withName(AttributeName)
        // replaces it outright.
        return new Attribute(_name.withName(name), _authority, _value);
    }

    public Attribute withName(AttributeName name)
    {
        return new Attribute(name, _authority, _value);
    }

    public Attribute withAuthority(String authority)
    {
        // A null authority throws NullPointerException in the constructor; pass "" for none.
        return new Attribute(_name, authority, _value);
    }

    public Attribute withValue(AttributeValue value)
    {
        return new Attribute(_name, _authority, value);
    }

    /**
     * The attribute transformer gets this attribute under the path joined from {@code parentPath} and the name;
     * only when it returns this same instance is the value mapped, under that path.
     */
    @Override
    public @Nullable Attribute map(String parentPath, AttributeOrAttributeValueTransformer transform)
    {
        String path = AttributeJoiners.joinAttributeKeys(AttributeCollectionUtils.iterableOf(parentPath,
                _name.getValue()));
        @Nullable Attribute transformed = transform.getAttributeTransformer().apply(path, this);
        // Compared by identity, not equals: an equal but new instance counts as a replacement and
        // its value is not mapped, and null drops the attribute.
        if (transformed != this)
        {
            return transformed;
        }

        @Nullable AttributeValue newValue = _value.map(path, transform);
        // A null mapped value removes the whole attribute, not just its value.
        return newValue == null ? null : withValue(newValue);
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }

        // The authority takes part, so the same name and value under two authorities are unequal;
        // hashCode uses the same three fields.
        return other instanceof Attribute that && _name.equals(that._name) && _authority.equals(that._authority)
                && _value.equals(that._value);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(_name, _authority, _value);
    }

    @Override
    public String toString()
    {
        // An empty authority is left out of the text, so no "@" appears for it.
        return "Attribute{" + _name + (_authority.isEmpty() ? "" : "@" + _authority) + "=" + _value + '}';
    }
}
