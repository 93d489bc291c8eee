package se.braveto.identityserver.sdk.haapi;

import java.util.Objects;

/**
 * Value type for the kind of a HAAPI text field; two instances with the same string are equal.
 */
public final class FieldKind
{
    private final String _value;

    private FieldKind(String value)
    {
        _value = value;
    }

    public static FieldKind of(String value)
    {
        // A null value fails here, so equals and hashCode never meet a null _value.
        return new FieldKind(Objects.requireNonNull(value));
    }

    @Override
    public String toString()
    {
        return _value;
    }

    @Override
    public boolean equals(Object o)
    {
        // False for null and for any other type; the string comparison is case sensitive.
        return o instanceof FieldKind other && _value.equals(other._value);
    }

    @Override
    public int hashCode()
    {
        return _value.hashCode();
    }
}
