package se.braveto.identityserver.sdk.attribute;

import java.util.function.Function;
import java.util.function.Supplier;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.NullableFunction;

/**
 * Helpers for values that may be null.
 */
final class AttributesNullUtils
{
    private AttributesNullUtils()
    {
    }

    /**
     * @return null if {@code value} is null, else the result of {@code transform}
     */
    public static @Nullable <T, R> R map(@Nullable T value, NullableFunction<T, R> transform)
    {
        // The transform is called only for a non-null value, and it may itself return null.
        return value == null ? null : transform.apply(value);
    }

    /**
     * @return the result of {@code defaultValueSupplier} if {@code value} is null, else the result of
     * {@code transform}
     */
    public static <T, R> R map(@Nullable T value, Function<T, R> transform, Supplier<R> defaultValueSupplier)
    {
        // Only one of the two functions is called.
        return value == null ? defaultValueSupplier.get() : transform.apply(value);
    }

    /**
     * @return {@code object} if it is of {@code type}, else null
     */
    public static @Nullable <T> T nullOrOfType(Class<T> type, @Nullable Object object)
    {
        // A null object is never an instance, so null gives null.
        return type.isInstance(object) ? type.cast(object) : null;
    }

    /**
     * @throws IllegalArgumentException with {@code errorMessage} if {@code object} is null or not of {@code type}
     */
    public static <T> T valueOrError(Class<T> type, @Nullable Object object, String errorMessage)
    {
        // Null fails isInstance, so a null object throws as well.
        if (type.isInstance(object))
        {
            return type.cast(object);
        }

        throw new IllegalArgumentException(errorMessage);
    }

    /**
     * @throws IllegalArgumentException with {@code errorMessage} if {@code value} is null
     */
    public static <T> T valueOrError(@Nullable T value, String errorMessage)
    {
        if (value == null)
        {
            throw new IllegalArgumentException(errorMessage);
        }

        return value;
    }

    public static <T> T valueElse(@Nullable T value, T defaultValue)
    {
        return value == null ? defaultValue : value;
    }

    public static boolean safeBoolean(@Nullable Boolean value, boolean defaultValue)
    {
        return value == null ? defaultValue : value;
    }

    /**
     * @return the value as a long if it is a whole number or a String holding one, else {@code defaultValue}
     */
    public static long safeLong(@Nullable Object value, long defaultValue)
    {
        // Only boxed whole-number types count. A Double such as 3.0 gives the default.
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte)
        {
            return ((Number) value).longValue();
        }

        if (value instanceof String string)
        {
            try
            {
                // Trimmed, so " 42 " gives 42. Both "4.2" and a value outside the long range give
                // the default.
                return Long.parseLong(string.trim());
            }
            catch (NumberFormatException e)
            {
                return defaultValue;
            }
        }

        return defaultValue;
    }
}
