package se.braveto.identityserver.sdk.attribute;

import java.time.Instant;
import java.time.format.DateTimeParseException;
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

public final class AttributeValueHelper
{
    /**
     * LENIENT is the strategy used by every overload that takes no strategy argument.
     */
    private static final AttributeContainer.TypeConversionStrategy DEFAULT_STRATEGY = AttributeContainer.TypeConversionStrategy.LENIENT;

    /**
     * <p>The {@link TypeConversionStrategy} strategy is {@link TypeConversionStrategy#LENIENT LENIENT}.</p>
     *
     * @return Returns null if {@code attribute} is null.
     *
     * @throws AttributeValueException If value is not a Boolean-compatible.
     * @see AttributeContainer#getBooleanValue(String)
     */
    public static @Nullable Boolean getBooleanValue(@Nullable Attribute attribute)
    {
        return getBooleanValue(attribute, DEFAULT_STRATEGY);
    }

    /**
     * @return Returns null if {@code attribute} is null.
     *
     * @throws AttributeValueException If value is not Boolean-compatible under the given {@code strategy}.
     * @see AttributeContainer#getBooleanValue(String, TypeConversionStrategy strategy)
     */
    public static @Nullable Boolean getBooleanValue(@Nullable Attribute attribute, TypeConversionStrategy strategy)
    {
        if (attribute == null)
        {
            return null;
        }

        return getValueOfType(Boolean.class, attribute, strategy);
    }

    /**
     * <p>The {@link TypeConversionStrategy} strategy is {@link TypeConversionStrategy#LENIENT LENIENT}.</p>
     *
     * @return Returns null if {@code attribute} is null.
     *
     * @throws AttributeValueException If value is not a long number.
     * @see AttributeContainer#getLongValue(String)
     */
    public static @Nullable Long getLongValue(@Nullable Attribute attribute)
    {
        return getLongValue(attribute, DEFAULT_STRATEGY);
    }

    /**
     * @return Returns null if {@code attribute} is null.
     *
     * @throws AttributeValueException If value is not a long number under the given {@code strategy}.
     * @see AttributeContainer#getLongValue(String, TypeConversionStrategy strategy)
     */
    public static @Nullable Long getLongValue(@Nullable Attribute attribute, TypeConversionStrategy strategy)
    {
        if (attribute == null)
        {
            return null;
        }

        return getValueOfType(Long.class, attribute, strategy);
    }

    /**
     * <p>The {@link TypeConversionStrategy} strategy is {@link TypeConversionStrategy#LENIENT LENIENT}.</p>
     *
     * @return Returns null if {@code attribute} is null.
     *
     * @throws AttributeValueException If value is not a string.
     * @see AttributeContainer#getStringValue(String)
     */
    public static @Nullable String getStringValue(@Nullable Attribute attribute)
    {
        return getStringValue(attribute, DEFAULT_STRATEGY);
    }

    /**
     * @return Returns null if {@code attribute} is null.
     *
     * @throws AttributeValueException If value is not a string under the given {@code strategy}.
     * @see AttributeContainer#getStringValue(String, TypeConversionStrategy strategy)
     */
    public static @Nullable String getStringValue(
            @Nullable Attribute attribute,
            TypeConversionStrategy strategy)
    {
        if (attribute == null)
        {
            return null;
        }

        return getValueOfType(String.class, attribute, strategy);
    }

    /**
     * Returns the {@link String} value stored for the given attribute name, or null if no such attribute exists, and
     * applies the error-message based validation function for convenience. If a validation error occurs, the error is
     * thrown as AttributeValueException, with the attribute name set to the attribute's simple name. If no such
     * attribute exists, no error is thrown.
     *
     * @param attribute the attribute
     * @param validator a Function that returns null if the inputted value is allowed, or an error message if not. If
     *                  it returns a non-null value, the error is thrown as AttributeValueException, having the
     *                  attribute name set to the simple name of the given attribute.
     *
     * @return null if the attribute does not exist, or the {@link String} value of the attribute if it exists and is
     * valid,
     * @throws AttributeValueException when a validation error occurs.
     */
    public static @Nullable String getStringValue(@Nullable Attribute attribute,
                                                  NullableFunction<String, String> validator)
    {
        @Nullable String value = getStringValue(attribute);
        if (value != null)
        {
            @Nullable String maybeError = validator.apply(value);
            if (maybeError != null)
            {
                // The attribute cannot be null here because a non-null value was returned for it.
                String attributeName = attribute.getName().getSimpleName();
                throw new AttributeValueException(attributeName, maybeError);
            }
        }
        return value;
    }

    /**
     * <p>The {@link TypeConversionStrategy} strategy is {@link TypeConversionStrategy#LENIENT LENIENT}.</p>
     *
     * @return Returns null if {@code attribute} is null.
     *
     * @throws AttributeValueException If value is not a number of epoch seconds or a parseable String.
     * @see AttributeContainer#getInstantValue(String)
     */
    public static @Nullable Instant getInstantValue(@Nullable Attribute attribute)
    {
        return getInstantValue(attribute, DEFAULT_STRATEGY);
    }

    /**
     * @return Returns null if {@code attribute} is null.
     *
     * @throws AttributeValueException If value is not a number of epoch seconds or a String, under the given
     *                                 {@code strategy}.
     * @see AttributeContainer#getInstantValue(String, TypeConversionStrategy strategy)
     */
    public static @Nullable Instant getInstantValue(@Nullable Attribute attribute,
                                                    TypeConversionStrategy strategy)
    {
        if (attribute == null)
        {
            return null;
        }

        // A string value is parsed as an ISO instant and any other primitive as epoch seconds,
        // e.g. 0 becomes 1970-01-01T00:00:00Z.
        return switch (attribute.getAttributeValue())
        {
            // Must stay before the general PrimitiveAttributeValue case, or strings would be read
            // as numbers.
            case PrimitiveAttributeValue.StringAttributeValue ignored ->
            {
                try
                {
                    yield AttributesNullUtils.map(getStringValue(attribute, strategy), Instant::parse);
                }
                catch (DateTimeParseException e)
                {
                    if (strategy != TypeConversionStrategy.IGNORE_ON_ERROR)
                    {
                        throwOnIncompatibleType(attribute.getName().getSimpleName(),
                                attribute.getAttributeValue().getValue(),
                                Instant.class
                        );
                    }
                    yield null;
                }
            }
            case PrimitiveAttributeValue ignored ->
                    AttributesNullUtils.map(getLongValue(attribute, strategy), Instant::ofEpochSecond);
            default ->
            {
                // Only IGNORE_ON_ERROR turns a non-primitive value into null; the other strategies
                // throw.
                if (strategy != TypeConversionStrategy.IGNORE_ON_ERROR)
                {
                    throwOnIncompatibleType(attribute.getName().getSimpleName(),
                            attribute.getAttributeValue().getValue(),
                            Instant.class
                    );
                }
                yield null;
            }
        };
    }

    /**
     * <p>The {@link TypeConversionStrategy} strategy is {@link TypeConversionStrategy#STRICT STRICT}.</p>
     *
     * @return Returns null if {@code attribute} is null or has a null value.
     *
     * @throws AttributeValueException If value is not a MapAttributeValue.
     */
    public static @Nullable MapAttributeValue getMapAttributeValue(@Nullable Attribute attribute)
    {
        if (attribute == null)
        {
            return null;
        }

        String name = attribute.getName().getValue();
        AttributeValue attributeValue = attribute.getAttributeValue();

        if (attributeValue instanceof NullAttributeValue)
        {
            return null;
        }
        else if (attributeValue instanceof MapAttributeValue value)
        {
            return value;
        }

        // value could be a ListAttributeValue, PrimitiveAttributeValue or BinaryAttributeValue -> throw
        throw new AttributeValueException(name, "attribute is not a Map");
    }

    /**
     * <p>The {@link TypeConversionStrategy} strategy is {@link TypeConversionStrategy#LENIENT LENIENT}.</p>
     *
     * @return Returns null if {@code attribute} is null or has a null value.
     *
     * @throws AttributeValueException If value is neither a list nor a primitive value.
     * @see AttributeContainer#getListOfUniqueStringsValue(String)
     */
    public static @Nullable List<String> getListOfUniqueStringsValue(@Nullable Attribute attribute)
    {
        return getListOfUniqueStringsValue(attribute, DEFAULT_STRATEGY);
    }

    /**
     * @return Returns null if {@code attribute} is null or has a null value.
     *
     * @throws AttributeValueException If value is neither a list nor a primitive value.
     * @see AttributeContainer#getListOfUniqueStringsValue(String, TypeConversionStrategy strategy)
     */
    public static @Nullable List<String> getListOfUniqueStringsValue(@Nullable Attribute attribute,
                                                                     TypeConversionStrategy strategy)
    {
        // Null is checked by identity, which relies on NullAttributeValue being a single shared
        // instance.
        if (attribute == null || attribute.getAttributeValue() == NullAttributeValue.getInstance())
        {
            return null;
        }
        // Duplicates are dropped while keeping first-seen order.
        return getValueStream(String.class, attribute, strategy)
                .distinct()
                .toList();
    }

    public static @Nullable <Type> Type getValueOfType(Class<Type> type,
                                                       Attribute attribute,
                                                       TypeConversionStrategy strategy)
    {
        return getValueOfType(
                type,
                attribute.getName().getValue(),
                attribute.getAttributeValue(),
                strategy);
    }

    private static @Nullable <Type> Type getValueOfType(Class<Type> type,
                                                        String name,
                                                        AttributeValue value,
                                                        TypeConversionStrategy strategy)
    {

        // A primitive is first converted; under LENIENT a failed conversion still accepts a value
        // that is already of the target type.
        if (value instanceof PrimitiveAttributeValue primitiveAttributeValue)
        {
            switch (strategy)
            {
                // Conversion failures become null instead of being thrown.
                case IGNORE_ON_ERROR:
                    try
                    {
                        return primitiveAttributeValue.convertTo(type);
                    }
                    catch (IllegalArgumentException e)
                    {
                        // values that cannot be converted are ignored
                        return null;
                    }
                case LENIENT:
                    try
                    {
                        return primitiveAttributeValue.convertTo(type);
                    }
                    catch (IllegalArgumentException e)
                    {
                        // Just continue below, and throwOnIncompatibleType(...) at the end if not instance
                    }
                    break;
                // STRICT skips conversion, so only a value already of the requested type is
                // returned.
                case STRICT:
                    break;
                default:
                    return throwOnIncompatibleType(name, value.getValue(), type);
            }
            // Gave up on converting, so just check that it's an instance, else throw
            Object unwrappedValue = value.getValue();
            if (type.isInstance(unwrappedValue))
            {
                return type.cast(unwrappedValue);
            }
        }
        else if ((value instanceof MapAttributeValue mapAttributeValue) && Map.class.isAssignableFrom(type))
        {
            Map<?, ?> map = mapAttributeValue.getValue();
            if (type.isInstance(map))
            {
                return type.cast(map);
            }
            // else throw below
        }
        else if (value instanceof ListAttributeValue listAttributeValue && List.class.isAssignableFrom(type))
        {
            List<?> listValue = listAttributeValue.getValue();
            if (type.isInstance(listValue))
            {
                return type.cast(listValue);
            }
            // else throw below
        }
        else if ((value instanceof BinaryAttributeValue binaryAttributeValue) && String.class.equals(type))
        {
            // Binary values can only be read as String, using whatever form getValue returns.
            return type.cast(binaryAttributeValue.getValue());
        }
        else if (value instanceof NullAttributeValue)
        {
            // A null value is returned as null under every strategy.
            return null;
        }

        // can not recognize supplied type or conversion strategy; IGNORE_ON_ERROR yields null for any shape
        if (strategy == TypeConversionStrategy.IGNORE_ON_ERROR)
        {
            return null;
        }
        return throwOnIncompatibleType(name, value.getValue(), type);
    }

    public static <Type extends Comparable<?>> Stream<Type> getValueStream(
            Class<Type> type,
            Attribute attribute)
    {
        return getValueStream(type, attribute, DEFAULT_STRATEGY);
    }

    public static <Type extends Comparable<?>> Stream<Type> getValueStream(
            Class<Type> type,
            Attribute attribute,
            TypeConversionStrategy strategy)
    {
        AttributeValue value = attribute.getAttributeValue();
        if (value instanceof PrimitiveAttributeValue)
        {
            return switch (strategy)
            {
                case IGNORE_ON_ERROR -> {
                    try
                    {
                        // LENIENT is used here so that a failure throws and can be caught; with
                        // IGNORE_ON_ERROR it would return null, and that null would become the
                        // stream element.
                        yield Stream.of(getValueOfType(type, attribute, TypeConversionStrategy.LENIENT));
                    }
                    catch (AttributeValueException e)
                    {
                        yield Stream.empty();
                    }
                }
                // A single primitive becomes a one-element stream; a value that cannot be
                // converted throws.
                case LENIENT -> Stream.of(getValueOfType(type, attribute, strategy));
                // STRICT requires a list, so even a compatible single value is rejected.
                case STRICT ->
                        throwOnIncompatibleType(attribute.getName().getValue(), value.getValue(), type, List.class);
            };
        }
        else if (value instanceof ListAttributeValue listAttributeValue)
        {
            String name = attribute.getName().getValue();
            // Elements are converted lazily as the stream is consumed, and errors name the element
            // as "name[index]".
            Stream<Type> stream = IntStream.range(0, listAttributeValue.size()).mapToObj(index -> getValueOfType(
                    type,
                    name + "[" + index + "]",
                    listAttributeValue.get(index),
                    strategy));
            if (strategy == TypeConversionStrategy.IGNORE_ON_ERROR)
            {
                // Under IGNORE_ON_ERROR, elements that failed conversion or were null are dropped.
                return stream.filter(Objects::nonNull);
            }
            return stream;
        }
        // mismatch (value is either a BinaryAttributeValue or some kind of Map attribute)
        else
        {
            if (strategy != TypeConversionStrategy.IGNORE_ON_ERROR)
            {
                // The error uses the simple name here, whereas the other branches use the full
                // name.
                throwOnIncompatibleType(attribute.getName().getSimpleName(), value.getValue(), type, List.class);
            }
            return Stream.empty();
        }
    }

    private static <T> T throwOnIncompatibleType(String name, @Nullable Object value, Class<?> type)
    {
        return throwOnIncompatibleType(name, value, type, null);
    }

    private static <T> T throwOnIncompatibleType(String name,
                                                 @Nullable Object value,
                                                 Class<?> type,
                                                 @Nullable Class<?> containerType)
    {
        // Names the expected type with its container, e.g. "List<java.lang.String>".
        String expectedType = (containerType == null) ? type.getName() : containerType.getSimpleName() + "<" +
                type.getName() + ">";
        throw new AttributeValueException(
                name,
                String.format(
                        "Value of '%s' is not compatible with expected type '%s': %s (type %s)",
                        name,
                        expectedType,
                        value,
                        (value == null) ? "<null>" : value.getClass().getName()));
    }

    public static void ensureOnlyKeys(String typeName, Set<String> expectedKeys, Map<?, ?> map)
    {
        ensureOnlyKeys(typeName, expectedKeys, map.keySet());
    }

    public static void ensureOnlyKeys(String typeName, Set<String> expectedKeys, Set<?> actualKeys)
    {
        // Works on a copy so the caller's key set is never modified.
        HashSet<?> unknownKeys = new HashSet<>(actualKeys);
        // Any key not in expectedKeys remains; an empty map always passes.
        unknownKeys.removeAll(expectedKeys);
        if (!unknownKeys.isEmpty())
        {
            throw new IllegalArgumentException(typeName + " Map contains unexpected keys: " + unknownKeys);
        }
    }
}
