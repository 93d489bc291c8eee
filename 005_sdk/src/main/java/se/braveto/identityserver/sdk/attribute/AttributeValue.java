/*
 * Wraps plain Java values as attribute values, choosing NullAttributeValue,
 * PrimitiveAttributeValue, MapAttributeValue, ListAttributeValue or BinaryAttributeValue by the
 * runtime type of the input. The generic factory tests the input's type in a fixed order and
 * returns the first match, and the typed overloads go straight to a single variant. A
 * StringOrArray is unpacked by how many strings it holds. Static helpers turn an Instant or
 * ZonedDateTime into ISO offset text and parse that text back into an Instant.
 */
package se.braveto.identityserver.sdk.attribute;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.transform.AttributeOrAttributeValueTransformer;
import se.braveto.identityserver.sdk.data.StringOrArray;

public interface AttributeValue extends AttributeOrAttributeValue<AttributeValue>
{
    boolean isEmpty();

    /**
     * Falls back to the plain value, so implementations without authority data return the same
     * object as getValue().
     */
    default Object getValueWithAuthorities()
    {
        return getValue();
    }

    @Override
    @Nullable
    default AttributeValue map(String parentPath, AttributeOrAttributeValueTransformer transform)
    {
        // Hands itself to the transformer's value function along with the parent path, so leaf
        // values are rewritten only by that function.
        return transform.getAttributeValueTransformer().apply(parentPath, this);
    }


    /**
     * Creates a suitable AttributeValue instance for a given generic Object.
     *
     * @param value null, an AttributeValue, a Collection (JSON list), a Map (JSON object), a StringOrArray, a
     *              Comparable (such as String, Long, Double or Instant), an Attributes instance or a byte array
     * @return an AttributeValue instance (NullAttributeValue, PrimitiveAttributeValue, MapAttributeValue,
     * ListAttributeValue or BinaryAttributeValue).
     * @throws IllegalArgumentException if the value is of none of the supported types
     */
    static AttributeValue of(@Nullable Object value)
    {
        if (value == null)
        {
            return NullAttributeValue.getInstance();
        }
        else if (value instanceof AttributeValue)
        {
            // An existing AttributeValue is returned as is, not wrapped again.
            return (AttributeValue) value;
        }
        else if (value instanceof Collection<?>)
        {
            return ListAttributeValue.of((Collection<?>) value);
        }
        else if (value instanceof Map<?, ?>)
        {
            return MapAttributeValue.of((Map<?, ?>) value);
        }
        else if (value instanceof StringOrArray)
        {
            return ofStringOrArray((StringOrArray) value);
        }
        else if (value instanceof Comparable<?>)
        {
            return PrimitiveAttributeValue.of((Comparable<?>) value);
        }
        else if (value instanceof Attributes)
        {
            return MapAttributeValue.of((Attributes) value);
        }
        else if (value instanceof byte[])
        {
            return BinaryAttributeValue.of((byte[]) value);
        }

        throw new IllegalArgumentException("Object cannot be recognized as an AttributeValue: " + value);
    }

    static AttributeValue of(@Nullable Comparable<?> value)
    {
        if (value == null)
        {
            return NullAttributeValue.getInstance();
        }
        else if (value instanceof StringOrArray)
        {
            return ofStringOrArray((StringOrArray) value);
        }
        else
        {
            return PrimitiveAttributeValue.of(value);
        }
    }

    static AttributeValue of(Map<?, ?> map)
    {
        return MapAttributeValue.of(map);
    }

    static AttributeValue of(List<?> items)
    {
        return ListAttributeValue.of(items);
    }

    static AttributeValue ofStringOrArray(StringOrArray value)
    {
        List<String> values = value.getValues();
        // An empty list becomes the null value, a single string such as ["a"] becomes a plain
        // string value "a", and ["a", "b"] becomes a list value of two strings.
        return values.size() == 0 ? NullAttributeValue.getInstance() :
                values.size() == 1 ? PrimitiveAttributeValue.StringAttributeValue.of(values.get(0)) :
                        ListAttributeValue.of(values);
    }

    static String formatAsStringAttributeValue(Instant instant)
    {
        // Converts to UTC before formatting, so the offset is printed as "Z" whatever the
        // instant's source zone was.
        return instant.atOffset(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    static String formatAsStringAttributeValue(ZonedDateTime dateTime)
    {
        return dateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    static Instant convertToInstant(String dateString)
    {
        // ZonedDateTime.parse expects ISO text that includes an offset or zone, so it reads the
        // output of the formatters above. It throws DateTimeParseException on text without an
        // offset.
        ZonedDateTime dateTime = ZonedDateTime.parse(dateString);
        return dateTime.toInstant();
    }
}
