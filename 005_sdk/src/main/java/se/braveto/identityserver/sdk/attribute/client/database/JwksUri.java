/*
 * Holds the location of a key set plus an optional HTTP client id as a two-key attribute map.
 * Unlike its siblings it keeps no fields and runs no key check: each accessor reads the map on
 * every call with strict String conversion.
 */
package se.braveto.identityserver.sdk.attribute.client.database;

import java.util.ArrayList;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.AttributeContainer;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;

public final class JwksUri extends MapAttributeValue
{
    public static final String URI = "uri";
    public static final String HTTP_CLIENT_ID = "http_client_id";

    /**
     * Private, so outside code goes through of, which wraps the given attributes without key
     * validation.
     */
    private JwksUri(Iterable<Attribute> attributes)
    {
        super(attributes);
    }

    public JwksUri(String uri, @Nullable String httpClientId)
    {
        super(createAttributes(uri, httpClientId));
    }

    public static JwksUri of(Iterable<Attribute> attributes)
    {
        return new JwksUri(attributes);
    }

    /**
     * Null arguments are skipped, so new JwksUri(null, null) holds an empty map;
     * JwtSigningAttributes.match can build one that way.
     */
    private static Iterable<Attribute> createAttributes(String uri, @Nullable String httpClientId)
    {
        var attributes = new ArrayList<Attribute>(2);

        if (uri != null)
        {
            attributes.add(Attribute.of(URI, uri));
        }

        if (httpClientId != null)
        {
            attributes.add(Attribute.of(HTTP_CLIENT_ID, httpClientId));
        }

        return attributes;
    }

    public String uri()
    {
        return getOptionalValue(URI, String.class, AttributeContainer.TypeConversionStrategy.STRICT);
    }

    public String getUri()
    {
        return getOptionalValue(URI, String.class, AttributeContainer.TypeConversionStrategy.STRICT);
    }

    @Nullable
    public String httpClientId()
    {
        return getOptionalValue(HTTP_CLIENT_ID, String.class, AttributeContainer.TypeConversionStrategy.STRICT);
    }

    @Nullable
    public String getHttpClientId()
    {
        return httpClientId();
    }
}
