/*
 * Reads ID token claims into typed fields. The jti, iss, sub, nbf, auth_time and exp claims are
 * required, with the three times converted from epoch seconds to Instant, while acr, azp, amr, the
 * three hash claims and nonce are optional. The audience list comes from "aud". Creation time is
 * read from "iat" because getCreatedKey is overridden, and the base TokenDataAttributes
 * constructor reads that key. That constructor also requires a "purpose" attribute, which this
 * class does not add, so the input must carry one.
 */
package se.braveto.identityserver.sdk.attribute.token;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.Attributes;

/**
 * The attributes of an ID token.
 */
public final class IdTokenAttributes extends TokenDataAttributes
{
    /**
     * Standard JWT and OpenID Connect claim names; the constructor reads each value only under
     * these exact keys.
     */
    private static final String EXPIRES_KEY = "exp";
    private static final String JTI_KEY = "jti";
    private static final String ISSUER_KEY = "iss";
    private static final String SUBJECT_KEY = "sub";
    private static final String AUDIENCE_KEY = "aud";
    private static final String NOT_BEFORE_KEY = "nbf";
    private static final String AUTH_TIME_KEY = "auth_time";
    private static final String AMR_KEY = "amr";
    private static final String ACR_KEY = "acr";
    private static final String NONCE_KEY = "nonce";
    private static final String AZP_KEY = "azp";
    private static final String STATE_HASH_KEY = "s_hash";
    private static final String CODE_HASH_KEY = "c_hash";
    private static final String ACCESS_TOKEN_HASH_KEY = "at_hash";

    private final String _jti;
    private final String _issuer;
    private final String _subject;
    private final List<String> _audience;
    private final Instant _expires;
    private final Instant _notBefore;
    private final Instant _authTime;
    @Nullable
    private final String _amr;
    @Nullable
    private final String _acr;
    @Nullable
    private final String _azp;
    @Nullable
    private final String _cHash;
    @Nullable
    private final String _sHash;
    @Nullable
    private final String _atHash;
    @Nullable
    private final String _nonce;

    private IdTokenAttributes(Attributes attributes)
    {
        super(attributes);

        _jti = getMandatoryValue(JTI_KEY, String.class);
        _issuer = getMandatoryValue(ISSUER_KEY, String.class);
        _subject = getMandatoryValue(SUBJECT_KEY, String.class);
        _audience = getValuesOfType(String.class, AUDIENCE_KEY);
        // Values are whole seconds since the epoch, not milliseconds: a stored 90 gives an Instant
        // 90 seconds after the epoch, while a millisecond count would land a thousand times
        // further out.
        _notBefore = Instant.ofEpochSecond(getMandatoryValue(NOT_BEFORE_KEY, Long.class));
        _authTime = Instant.ofEpochSecond(getMandatoryValue(AUTH_TIME_KEY, Long.class));
        _expires = Instant.ofEpochSecond(getMandatoryValue(EXPIRES_KEY, Long.class));
        // Each optional claim that is absent leaves its nullable field null.
        _acr = getOptionalValue(ACR_KEY, String.class);
        _azp = getOptionalValue(AZP_KEY, String.class);
        _amr = getOptionalValue(AMR_KEY, String.class);
        _cHash = getOptionalValue(CODE_HASH_KEY, String.class);
        _sHash = getOptionalValue(STATE_HASH_KEY, String.class);
        _atHash = getOptionalValue(ACCESS_TOKEN_HASH_KEY, String.class);
        _nonce = getOptionalValue(NONCE_KEY, String.class);
    }

    /**
     * Static factory method for constructing the attributes of an ID Token.
     */
    public static IdTokenAttributes of(Attributes attributes)
    {
        return new IdTokenAttributes(attributes);
    }

    /**
     * Static factory method for constructing the attributes of an ID Token from the given map.
     */
    public static IdTokenAttributes fromMap(Map<String, ?> map)
    {
        return new IdTokenAttributes(Attributes.fromMap(map));
    }

    public String getJti()
    {
        return _jti;
    }

    public String getIssuer()
    {
        return _issuer;
    }

    public String getSubject()
    {
        return _subject;
    }

    public List<String> getAudience()
    {
        return _audience;
    }

    public Instant getNotBefore()
    {
        return _notBefore;
    }

    public Instant getExpires()
    {
        return _expires;
    }

    public Instant getAuthTime()
    {
        return _authTime;
    }

    @Nullable
    public String getAuthenticationMethod()
    {
        return _amr;
    }

    @Nullable
    public String getAcr()
    {
        return _acr;
    }

    @Nullable
    public String getAuthorizedParty()
    {
        return _azp;
    }

    @Nullable
    public String getCodeHash()
    {
        return _cHash;
    }

    @Nullable
    public String getStateHash()
    {
        return _sHash;
    }

    @Nullable
    public String getAccessTokenHash()
    {
        return _atHash;
    }

    @Nullable
    public String getNonce()
    {
        return _nonce;
    }

    /**
     * Returns the time taken from the "iat" attribute.
     */
    public Instant getIssuedAt()
    {
        // getCreated returns the base class's creation time, which holds the "iat" value because
        // of the override below.
        return getCreated();
    }

    /**
     * Called from the TokenDataAttributes constructor before this class's fields are assigned; it
     * returns a static constant and reads no instance field, so it gives the right key at that
     * early point.
     */
    @Override
    protected String getCreatedKey()
    {
        return ISSUED_AT_KEY;
    }
}
