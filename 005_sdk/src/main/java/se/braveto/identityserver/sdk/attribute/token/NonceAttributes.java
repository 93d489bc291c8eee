package se.braveto.identityserver.sdk.attribute.token;

import java.time.Instant;
import java.util.Map;

import se.braveto.identityserver.sdk.attribute.Attributes;

/**
 * The attributes of a nonce.
 */
public class NonceAttributes extends TokenDataAttributes
{
    private static final String EXPIRES_KEY = "expires";

    private final Instant _expires;

    protected NonceAttributes(Attributes attributes)
    {
        super(attributes);

        // The expiry is read from "expires" in epoch seconds, not from "exp" as in OAuth tokens. A
        // missing or non-Long value fails construction.
        _expires = Instant.ofEpochSecond(getMandatoryValue(EXPIRES_KEY, Long.class));
    }

    /**
     * Static factory method for constructing the attributes holding the nonce.
     */
    public static NonceAttributes fromMap(Map<String, ?> map)
    {
        return new NonceAttributes(Attributes.fromMap(map));
    }

    /**
     * Static factory method for constructing the attributes holding the nonce.
     */
    public static NonceAttributes of(Attributes attributes)
    {
        return new NonceAttributes(attributes);
    }

    public Instant getExpires()
    {
        return _expires;
    }
}
