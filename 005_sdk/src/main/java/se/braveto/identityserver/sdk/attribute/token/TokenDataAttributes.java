package se.braveto.identityserver.sdk.attribute.token;

import java.time.Instant;
import java.util.Map;

import se.braveto.identityserver.sdk.attribute.Attributes;

/**
 * Base attributes for token data.
 */
public class TokenDataAttributes extends Attributes
{
    protected static final String PURPOSE_KEY = "purpose";

    protected static final String CREATED_KEY = "created";
    protected static final String ISSUED_AT_KEY = "iat";

    private final Instant _created;
    private final String _purpose;

    protected TokenDataAttributes(Attributes attributes)
    {
        super(attributes);

        // This calls an overridable method during construction, before subclass fields exist.
        // Overrides must return constants. Subclasses switch the key from "created" to "iat".
        _created = Instant.ofEpochSecond(getMandatoryValue(getCreatedKey(), Long.class));
        // Nonce subclasses add "purpose" before this check. Other types must carry it, or the key
        // that getPurposeKey names, in their input or construction fails.
        _purpose = getMandatoryValue(getPurposeKey(), String.class);
    }

    public static TokenDataAttributes of(Attributes attributes) {
        return new TokenDataAttributes(attributes);
    }
    /**
     * Static factory method for constructing the attributes that describe the token.
     */
    public static TokenDataAttributes fromMap(Map<String, ?> map) {
        return new TokenDataAttributes(Attributes.fromMap(map));
    }

    public Instant getCreated()
    {
        return _created;
    }

    public String getPurpose()
    {
        return _purpose;
    }

    protected String getCreatedKey()
    {
        return CREATED_KEY;
    }

    protected String getPurposeKey()
    {
        return PURPOSE_KEY;
    }
}
