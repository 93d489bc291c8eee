/*
 * Stores binary content only as its Base64 text, encoding once at construction and decoding again
 * on every getBytes call. getValue and getValueWithMetadata both return that text, and
 * toStringAttributeValue turns it into a string value tagged with the "base64binary" format.
 * Equality and hashing compare the encoded text.
 */
package se.braveto.identityserver.sdk.attribute;

import java.util.Base64;

/**
 * Represents an {@link AttributeValue} value with binary content.
 */
public final class BinaryAttributeValue implements AttributeValue
{
    static final String SERIALIZATION_FORMAT = "base64binary";

    private final String _base64value;

    public static BinaryAttributeValue of(byte[] value)
    {
        return new BinaryAttributeValue(value);
    }

    private BinaryAttributeValue(byte[] value)
    {
        // Standard Base64 with padding: 3 input bytes become 4 characters and a 4-byte input
        // becomes 8 characters.
        _base64value = Base64.getEncoder().encodeToString(value);
    }

    @Override
    public boolean isEmpty()
    {
        // True exactly when the value was built from a zero-length array, since only that encodes
        // to an empty string.
        return _base64value.isEmpty();
    }

    public byte[] getBytes()
    {
        // Decodes into a new array on each call, so a caller changing the returned bytes does not
        // change this value.
        return Base64.getDecoder().decode(_base64value);
    }

    @Override
    public String getValue()
    {
        return _base64value;
    }

    /**
     * Contains the value of this {@link BinaryAttributeValue} as a Base64-encoded string.
     *
     * @return the value of this {@link BinaryAttributeValue} as a Base64-encoded string.
     */
    @Override
    public String getValueWithMetadata()
    {
        return _base64value;
    }

    PrimitiveAttributeValue.StringAttributeValue toStringAttributeValue()
    {
        // The format tag marks the string as Base64 binary for serialization.
        return PrimitiveAttributeValue.StringAttributeValue.of(_base64value).withFormat(SERIALIZATION_FORMAT);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        BinaryAttributeValue that = (BinaryAttributeValue) o;

        // Equal Base64 text means equal bytes, so comparing the text is the same as comparing the
        // content.
        return _base64value.equals(that.getValue());
    }

    @Override
    public int hashCode()
    {
        return _base64value.hashCode();
    }
}
