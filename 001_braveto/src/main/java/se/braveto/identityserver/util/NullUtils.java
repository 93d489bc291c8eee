package se.braveto.identityserver.util;

import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * Defaults for values that may be null or of another type.
 */
public final class NullUtils
{
    private NullUtils()
    {
    }

    public static <T> T valueElse(@Nullable T value, T defaultValue)
    {
        // The default is evaluated by the caller even when unused; use the supplier form for
        // costly defaults.
        return value != null ? value : defaultValue;
    }

    /**
     * The supplier is only called when the value is null.
     */
    public static <T> T valueElse(@Nullable T value, Supplier<? extends T> defaultValueSupplier)
    {
        return value != null ? value : defaultValueSupplier.get();
    }

    /**
     * Returns the value cast to the type if it is an instance of it, else the default value.
     */
    @Nullable
    public static <T> T valueOfType(Class<T> type, @Nullable Object value, @Nullable T defaultValue)
    {
        // isInstance is false for null, so a null value gives the default; a subtype instance is
        // accepted.
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    @Nullable
    public static <T> T optionalValueOfType(Class<T> type, @Nullable Object value)
    {
        // Null when the value is null or not of the type.
        return valueOfType(type, value, null);
    }
}
