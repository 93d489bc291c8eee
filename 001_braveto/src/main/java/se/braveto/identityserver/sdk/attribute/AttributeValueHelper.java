package se.braveto.identityserver.sdk.attribute;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.NullableFunction;
import se.braveto.identityserver.sdk.attribute.AttributeContainer.TypeConversionStrategy;

import static se.braveto.identityserver.sdk.attribute.AttributeContainer.TypeConversionStrategy.IGNORE_ON_ERROR;
import static se.braveto.identityserver.sdk.attribute.AttributeContainer.TypeConversionStrategy.LENIENT;

public final class AttributeValueHelper
{
    /**
     * LENIENT is the default here, unlike the IGNORE_ON_ERROR default used by AttributeContainer's
     * typed lookups.
     */
    private static final TypeConversionStrategy DEFAULT_STRATEGY = LENIENT;

    @Nullable
    public static Boolean getBooleanValue(@Nullable Attribute attribute)
    {
        return getBooleanValue(attribute, DEFAULT_STRATEGY);
    }

    @Nullable
    public static Boolean getBooleanValue(@Nullable Attribute attribute, TypeConversionStrategy strategy)
    {
        if (attribute == null)
        {
            return null;
        }
        return getValueOfType(Boolean.class, attribute, strategy);
    }

    @Nullable
    public static Long getLongValue(@Nullable Attribute attribute)
    {
        return getLongValue(attribute, DEFAULT_STRATEGY);
    }

    @Nullable
    public static Long getLongValue(@Nullable Attribute attribute, TypeConversionStrategy strategy)
    {
        if (attribute == null)
        {
            return null;
        }
        return getValueOfType(Long.class, attribute, strategy);
    }

    @Nullable
    public static String getStringValue(@Nullable Attribute attribute)
    {
        return getStringValue(attribute, DEFAULT_STRATEGY);
    }

    @Nullable
    public static String getStringValue(@Nullable Attribute attribute, TypeConversionStrategy strategy)
    {
        if (attribute == null)
        {
            return null;
        }
        return getValueOfType(String.class, attribute, strategy);
    }


    /**
     * Get the string value of an Attribute
     * <p>
     * If the optional attribute is not null then the value is validated according to the specified validator.
     *
     * @param attribute the optional attribute to extract the value from
     * @param validator a function returning an error message for an invalid value, or {@code null} if it is valid
     * @throws AttributeValueException if validation fails
     */
    @Nullable
    public static String getStringValue(@Nullable Attribute attribute,
            NullableFunction<String, String> validator)
    {
        @Nullable String value = getStringValue(attribute);

        if (value != null)
        {
            @Nullable String maybeError = validator.apply(value);

            if (maybeError != null)
            {
                // attribute is non-null here because a null attribute always yields a null value,
                // which skips validation.
                String attributeName = attribute.getName().getSimpleName();
                throw new AttributeValueException(attributeName, maybeError);
            }
        }

        return value;
    }

    @Nullable
    public static MapAttributeValue getMapAttributeValue(@Nullable Attribute attribute)
    {
        if (attribute == null)
        {
            return null;
        }

        String name = attribute.getName().getValue();
        AttributeValue attributeValue = attribute.getAttributeValue();

        // A null value is treated like an absent attribute, while any other non-map value is an
        // error.
        if (attributeValue instanceof NullAttributeValue)
        {
            return null;
        }
        else if (attributeValue instanceof MapAttributeValue)
        {
            return (MapAttributeValue) attributeValue;
        }
        else
        {
            throw new AttributeValueException(name, "attribute is not a Map");
        }
    }

    @Nullable
    public static List<String> getListOfUniqueStringsValue(@Nullable Attribute attribute)
    {
        return getListOfUniqueStringsValue(attribute, DEFAULT_STRATEGY);
    }

    /**
     * Get the list of unique string values of an Attribute
     *
     * @param attribute the Attribute to extract the list of strings from
     * @param strategy  strategy used to handle invalid values in the list
     */
    @Nullable
    public static List<String> getListOfUniqueStringsValue(
            @Nullable Attribute attribute, TypeConversionStrategy strategy)
    {
        // Both a missing attribute and the shared null value give null rather than an empty list.
        if (attribute == null || attribute.getAttributeValue() == NullAttributeValue.getInstance())
        {
            return null;
        }

        // distinct keeps the first occurrence of each string and preserves the original order.
        return getValueStream(String.class, attribute, strategy).distinct().toList();
    }

    @Nullable
    public static <Type> Type getValueOfType(Class<Type> type, Attribute attribute, TypeConversionStrategy strategy)
    {
        return getValueOfType(type, attribute.getName().getValue(), attribute.getAttributeValue(), strategy);
    }

    /**
     * Get the value of the attribute as the specified type
     * <p>
     * The value returned may be the result of a conversion.
     * <p>
     * If a value conversion cannot be done, {@code null} is returned with {@code IGNORE_ON_ERROR}, otherwise an
     * exception is thrown.
     */
    @Nullable
    private static <Type> Type getValueOfType(Class<Type> type, String name, AttributeValue value,
                                              TypeConversionStrategy strategy)
    {
        if (value instanceof PrimitiveAttributeValue)
        {
            PrimitiveAttributeValue primitiveValue = (PrimitiveAttributeValue) value;
            // IGNORE_ON_ERROR swallows conversion failures; LENIENT tries conversion and then
            // falls through to the STRICT instance check; STRICT only accepts a value already of
            // the requested type.
            switch (strategy)
            {
                case IGNORE_ON_ERROR:
                {
                    try
                    {
                        return primitiveValue.convertTo(type);
                    }
                    catch (IllegalArgumentException e)
                    {
                        return null;
                    }
                }
                // No break after this try: on failure control intentionally falls through into the
                // STRICT case.
                case LENIENT:
                    try
                    {
                        return primitiveValue.convertTo(type);
                    }
                    catch (IllegalArgumentException e)
                    {
                        // We will try again in STRICT mode below
                    }
                case STRICT:
                    Object unwrappedValue = value.getValue();
                    if (type.isInstance(unwrappedValue))
                    {
                        return type.cast(unwrappedValue);
                    }
                    // Breaking out of the switch leads to the incompatible-type exception at the
                    // end of the method.
                    break;
                default:
                    return throwOnIncompatibleType(name, value.getValue(), type);
            }
        }
        else if (value instanceof MapAttributeValue)
        {
            MapAttributeValue mapValue = (MapAttributeValue) value;
            if (Map.class.isAssignableFrom(type))
            {
                Map<?, ?> map = mapValue.getValue();
                if (type.isInstance(map))
                {
                    return type.cast(map);
                }
            }
        }
        else if (value instanceof ListAttributeValue)
        {
            ListAttributeValue listValue = (ListAttributeValue) value;
            if (List.class.isAssignableFrom(type))
            {
                List<?> listValue2 = listValue.getValue();
                if (type.isInstance(listValue2))
                {
                    return type.cast(listValue2);
                }
            }
        }
        else if (value instanceof BinaryAttributeValue)
        {
            BinaryAttributeValue binaryValue = (BinaryAttributeValue) value;
            if (String.class.equals(type))
            {
                // Binary values can only be read as strings; any other requested type throws.
                return type.cast(binaryValue.getValue());
            }
        }
        else if (value instanceof NullAttributeValue)
        {
            return null;
        }

        // Every non-matching shape reaches this throw, including under IGNORE_ON_ERROR, except
        // primitive values which return earlier.
        return throwOnIncompatibleType(name, value.getValue(), type);
    }

    /**
     * Get a stream of all values in the specified attribute that are compatible with {@code type}.
     */
    public static <Type extends Comparable<?>> Stream<Type> getValueStream(
            Class<Type> type, Attribute attribute)
    {
        return getValueStream(type, attribute, DEFAULT_STRATEGY);
    }

    /**
     * Get a stream of all values in the specified attribute that are compatible with {@code type}.
     */
    public static <Type extends Comparable<?>> Stream<Type> getValueStream(
            Class<Type> type, Attribute attribute, TypeConversionStrategy strategy)
    {
        AttributeValue value = attribute.getAttributeValue();

        if (value instanceof PrimitiveAttributeValue)
        {
            // For a single primitive, IGNORE_ON_ERROR converts leniently but turns a failure into
            // an empty stream, and STRICT always throws because a lone value is not a stream of
            // values.
            return switch (strategy)
            {
                case IGNORE_ON_ERROR ->
                {
                    try
                    {
                        // getValueOfType may return null for a null-valued primitive, giving a
                        // one-element stream containing null.
                        yield Stream.of(getValueOfType(type, attribute, LENIENT));
                    }
                    catch (AttributeValueException e)
                    {
                        // An AttributeValueException will be thrown here only if the attribute can't be converted into
                        // type. That means that the value is not of the requested type, so we return an empty stream.
                        yield Stream.of();
                    }
                }
                case LENIENT -> Stream.of(getValueOfType(type, attribute, strategy));
                case STRICT -> throwOnIncompatibleType(attribute.getName().getValue(), value.getValue(), type);
            };
        }
        else if (value instanceof ListAttributeValue)
        {
            ListAttributeValue listValue = (ListAttributeValue) value;
            String name = attribute.getName().getValue();
            // Each element is converted with an indexed name such as "roles[2]", so errors point
            // at the failing entry.
            Stream<Type> stream = IntStream.range(0, listValue.size())
                    .mapToObj(index -> getValueOfType(type,
                            name + "[" + index + "]",
                            listValue.get(index), strategy));

            if (strategy == IGNORE_ON_ERROR)
            {
                // Under IGNORE_ON_ERROR failed conversions return null and are filtered out here;
                // other strategies keep nulls.
                return stream.filter(Objects::nonNull);
            }

            return stream;
        }
        else if (strategy != IGNORE_ON_ERROR)
        {
            // Maps, binary and null values are not streamable; only IGNORE_ON_ERROR returns an
            // empty stream for them.
            throwOnIncompatibleType(attribute.getName().getSimpleName(), value.getValue(), type);
        }

        return Stream.of();
    }

    private static <T> T throwOnIncompatibleType(String name, @Nullable Object value, Class<?> type)
    {
        throw new AttributeValueException(name, String.format(
                "Value of '%s' is not compatible with expected type '%s': %s (type %s)",
                name, type.getName(), value, value == null ? "<null>" : value.getClass().getName()));
    }

    public static void ensureOnlyKeys(String typeName, Set<String> expectedKeys, Map<?, ?> map)
    {
        ensureOnlyKeys(typeName, expectedKeys, map.keySet());
    }

    public static void ensureOnlyKeys(String typeName, Set<String> expectedKeys, Set<?> actualKeys)
    {
        // Copying keeps the caller's key set unchanged; removeAll compares by equals, so
        // non-string keys are always reported.
        HashSet<?> unknownKeys = new HashSet<>(actualKeys);
        unknownKeys.removeAll(expectedKeys);

        if (!unknownKeys.isEmpty())
        {
            throw new IllegalArgumentException(typeName + " Map contains unexpected keys: " + unknownKeys);
        }
    }
}
