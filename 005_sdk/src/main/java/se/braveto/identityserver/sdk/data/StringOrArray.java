package se.braveto.identityserver.sdk.data;

import java.io.Serializable;
import java.util.List;
import java.util.function.Supplier;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.errors.NoSingleValueException;

/**
 * A wrapper around either a {@code String} or a {@code String[]}.
 */
public interface StringOrArray extends Serializable, Comparable<StringOrArray>
{
    /**
     * This is intended to be used to decide if this can be reduced into a single string, otherwise it throws a
     * {@link NoSingleValueException}.
     *
     * @return A single string.
     * @throws NoSingleValueException If the object holds more than a single value.
     */
    @Nullable
    String getValueOrError() throws NoSingleValueException;

    /**
     * The same as {@link #getValueOrError()} except it throws the exception provided by the {@link Supplier} if
     * there is no single value.
     *
     * @param exceptionSupplier A {@link Supplier} that creates the specific exception.
     * @return A possibly null value if there is little or no value, or a single string.
     */
    @Nullable
    String getValueOrError(
            Supplier<? extends NoSingleValueException> exceptionSupplier) throws NoSingleValueException;

    /**
     * If there is value, this will return a single element list, otherwise it will return all the values.
     *
     * @return The value(s) string.
     */
    List<String> getValues();

    /**
     * The string or the array (as a list, not an array).
     *
     * @return The string or the array.
     */
    @Nullable
    Object toStringOrArray();

    /**
     * Test if the StringOrArray contains (as a convenience calls getValues().contains())
     *
     * @param value the {@link String} to test
     * @return true if the StringOrArray's list of String contains 'value'
     */
    boolean contains(String value);
}
