package se.braveto.identityserver.sdk.attribute;

import java.util.Objects;

/**
 * A value together with the name of its format; two instances are equal when both value and format are.
 */
public class FormattedValue<T>
{
    private final T _value;
    private final String _format;

    protected FormattedValue(T value, String format)
    {
        _value = value;
        _format = format;
    }

    public T getValue()
    {
        return _value;
    }

    public String getFormat()
    {
        return _format;
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }

        // The format takes part in equality, so the same value in two formats gives two unequal
        // instances. hashCode uses the same two fields.
        return other instanceof FormattedValue<?> that && _value.equals(that._value) && _format.equals(that._format);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(_value, _format);
    }

    @Override
    public String toString()
    {
        // Only the value is written, without its format.
        return _value.toString();
    }
}
