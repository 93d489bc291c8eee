package se.braveto.identityserver.sdk.attribute;

import java.time.DateTimeException;
import java.time.Instant;
import java.util.Objects;

/**
 * An attribute value holding a single {@link Comparable}, such as a String, a number, a Boolean or an Instant.
 * Whole numbers are held as Long and floating-point numbers as Double, whatever their type when given, so that
 * numbers read from JSON (Integer when small) are read back as Long.
 */
public abstract class PrimitiveAttributeValue implements AttributeValue
{
    /**
     * The format every String gets from of(String).
     */
    static final String UNSPECIFIED_FORMAT = "unspecified";

    private final Comparable<?> _value;

    /**
     * A String gives a {@link StringAttributeValue} with the "unspecified" format.
     */
    public static PrimitiveAttributeValue of(Comparable<?> value)
    {
        if (value instanceof String string)
        {
            return StringAttributeValue.of(string);
        }

        // Widened so that Integer 5 and Long 5 become equal values.
        if (value instanceof Integer || value instanceof Short || value instanceof Byte)
        {
            return new ComparableAttributeValue(((Number) value).longValue());
        }

        // Float becomes Double, e.g. 1.5f gives 1.5. A Float such as 0.1f keeps its binary error
        // and gives 0.10000000149011612.
        return new ComparableAttributeValue(value instanceof Float number ? number.doubleValue() : value);
    }

    private PrimitiveAttributeValue(Comparable<?> value)
    {
        // Null is rejected; a null value is NullAttributeValue instead.
        _value = Objects.requireNonNull(value);
    }

    @Override
    public Comparable<?> getValue()
    {
        return _value;
    }

    @Override
    public Object getValueWithMetadata()
    {
        return getValue();
    }

    @Override
    public boolean isEmpty()
    {
        return false;
    }

    /**
     * Converts the value to {@code type}: numbers to other numbers (no fraction is dropped) and to Instants (epoch
     * seconds), strings to numbers, Booleans ("true" or "false") and Instants, and any value to its String form.
     *
     * @throws IllegalArgumentException if the value cannot be converted
     */
    public <T> T convertTo(Class<T> type)
    {
        // A value already of the type, or requested as Object or Comparable, is returned
        // unchanged.
        if (type.isInstance(_value))
        {
            return type.cast(_value);
        }

        try
        {
            @SuppressWarnings("unchecked")
            T converted = (T) convert(type);
            if (converted != null)
            {
                return converted;
            }
        }
        catch (ArithmeticException | DateTimeException e)
        {
            // Rewraps overflow from toIntExact and out-of-range Instants, so callers see only
            // IllegalArgumentException. NumberFormatException already is one.
            throw new IllegalArgumentException(e.getMessage(), e);
        }

        throw new IllegalArgumentException(String.format("Value %s of type %s cannot be converted to %s", _value,
                _value.getClass().getName(), type.getName()));
    }

    private Object convert(Class<?> type)
    {
        if (type == String.class)
        {
            // An Instant uses the attribute string format rather than Instant.toString.
            return _value instanceof Instant instant ? AttributeValue.formatAsStringAttributeValue(instant)
                    : _value.toString();
        }

        if (_value instanceof Number number)
        {
            if (type == Long.class || type == Integer.class || type == Instant.class)
            {
                // The cast drops any fraction. Comparing the result back with the double then
                // detects the loss: 2.5 gives 2, which is not equal, so 2.5 fails, while 3.0 gives
                // 3.
                long longValue = (number instanceof Double || number instanceof Float)
                        ? (long) number.doubleValue() : number.longValue();
                if (longValue != number.doubleValue())
                {
                    return null;
                }
                // toIntExact throws for values outside the int range, e.g. 3000000000.
                return type == Long.class ? longValue
                        : type == Integer.class ? Math.toIntExact(longValue) : Instant.ofEpochSecond(longValue);
            }
            // A number converts to nothing else, Boolean included.
            return type == Double.class ? number.doubleValue() : null;
        }

        if (_value instanceof String string)
        {
            if (type == Long.class)
            {
                // Trimmed, so " 12 " gives 12, while "1.5" throws NumberFormatException.
                return Long.valueOf(string.trim());
            }
            if (type == Integer.class)
            {
                return Integer.valueOf(string.trim());
            }
            if (type == Double.class)
            {
                return Double.valueOf(string.trim());
            }
            // Only "true" or "false", in any case. "yes" fails.
            if (type == Boolean.class && (string.equalsIgnoreCase("true") || string.equalsIgnoreCase("false")))
            {
                return Boolean.valueOf(string);
            }
            if (type == Instant.class)
            {
                return AttributeValue.convertToInstant(string);
            }
        }

        return null;
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }

        // Compares exact classes, so a StringAttributeValue never equals a
        // ComparableAttributeValue holding the same text.
        return other != null && getClass() == other.getClass() && _value.equals(((PrimitiveAttributeValue) other)._value);
    }

    @Override
    public int hashCode()
    {
        return _value.hashCode();
    }

    @Override
    public String toString()
    {
        return _value.toString();
    }

    /**
     * Holds every value that is not a String.
     */
    private static final class ComparableAttributeValue extends PrimitiveAttributeValue
    {
        private ComparableAttributeValue(Comparable<?> value)
        {
            super(value);
        }
    }

    /**
     * A String value with a value format; the format "base64binary" marks Base64 text of a binary value.
     */
    public static final class StringAttributeValue extends PrimitiveAttributeValue
    {
        private final String _format;

        public static StringAttributeValue of(String value)
        {
            return new StringAttributeValue(value, UNSPECIFIED_FORMAT);
        }

        private StringAttributeValue(String value, String format)
        {
            super(value);
            _format = format;
        }

        public StringAttributeValue withFormat(String format)
        {
            // Returns a new instance; this one keeps its format.
            return new StringAttributeValue(getValue(), format);
        }

        public String getFormat()
        {
            return _format;
        }

        @Override
        public String getValue()
        {
            return (String) super.getValue();
        }

        @Override
        public boolean isEmpty()
        {
            // An empty string counts as empty, unlike other primitive values.
            return getValue().isEmpty();
        }

        @Override
        public boolean equals(Object other)
        {
            // super.equals has already checked the class, so the cast cannot fail.
            return super.equals(other) && _format.equals(((StringAttributeValue) other)._format);
        }

        @Override
        public int hashCode()
        {
            // Includes the format, to stay consistent with equals.
            return Objects.hash(getValue(), _format);
        }
    }
}
