/*
 * Represents a media type as a type and subtype pair, with constants for the formats used
 * elsewhere. Instances come only from of, which builds a new object on every call, so comparison
 * has to go through equals and hashCode, both of which use the two parts. toString returns the
 * joined "type/subtype" text, built on first use and cached.
 */
package se.braveto.identityserver.sdk.http;

import java.util.Objects;

import se.braveto.identityserver.sdk.Nullable;

public final class MediaType
{
    public static final MediaType X_WWW_FORM_URLENCODED = MediaType.of("application", "x-www-form-urlencoded");
    public static final MediaType HTML = MediaType.of("text", "html");
    public static final MediaType JSON = MediaType.of("application", "json");
    public static final MediaType TEXT_PLAIN = MediaType.of("text", "plain");
    public static final MediaType HAAPI_JSON = MediaType.of("application", "vnd.auth+json");
    public static final MediaType SCIM_JSON = MediaType.of("application", "scim+json");
    public static final MediaType JWT = MediaType.of("application", "jwt");

    public static final MediaType IMAGE_PNG = MediaType.of("image", "png");

    private final String _type;
    private final String _subType;

    // Lazily built "type/subType" representation
    @Nullable
    String _stringValue;

    private MediaType(String type, String subType)
    {
        _type = type;
        _subType = subType;
    }

    /**
     * No normalizing takes place: case and spacing are kept, so of("Text", "HTML") is not equal to
     * HTML.
     */
    public static MediaType of(String type, String subType)
    {
        return new MediaType(type, subType);
    }

    public String getType()
    {
        return _type;
    }

    public String getSubType()
    {
        return _subType;
    }

    @Override
    public String toString()
    {
        return getStringValue();
    }

    private String getStringValue()
    {
        // For JSON the first call builds "application/json", and later calls return the stored
        // string.
        if (_stringValue == null)
        {
            _stringValue = String.format("%s/%s", _type, _subType);
        }

        return _stringValue;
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
        MediaType mediaType = (MediaType) o;
        // The cached text is left out, so whether it has been built never affects equality.
        return _type.equals(mediaType._type) && _subType.equals(mediaType._subType);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(_type, _subType);
    }
}
