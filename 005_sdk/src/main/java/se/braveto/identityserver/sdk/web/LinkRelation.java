package se.braveto.identityserver.sdk.web;

import java.util.Objects;

/**
 * Value type for the relation of a link; two instances with the same string are equal.
 */
public final class LinkRelation
{
    private final String _value;

    private LinkRelation(String value)
    {
        _value = value;
    }

    /**
     * A null value fails here, so equals and hashCode never meet a null _value.
     */
    public static LinkRelation of(String value)
    {
        return new LinkRelation(Objects.requireNonNull(value));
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
        return o instanceof LinkRelation other && _value.equals(other._value);
    }

    @Override
    public int hashCode()
    {
        return _value.hashCode();
    }
}
