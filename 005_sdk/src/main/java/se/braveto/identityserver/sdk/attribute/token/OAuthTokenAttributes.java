/*
 * Reads the claims common to OAuth tokens into typed fields. The iss, sub, exp, nbf and scope
 * claims are required, with exp and nbf converted from epoch seconds to Instant, and aud is
 * gathered as a list of strings. Subclasses such as DelegationBasedTokenAttributes read their own
 * fields after this constructor finishes. Creation time comes from "iat" through the getCreatedKey
 * override that the base constructor calls, so getIssuetAt and getCreated return the same Instant.
 */
package se.braveto.identityserver.sdk.attribute.token;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import se.braveto.identityserver.sdk.attribute.Attributes;

/**
 * The attributes of a token with issuer, subject, audience, and expiry information.
 */
public class OAuthTokenAttributes extends TokenDataAttributes
{
    private static final String ISSUER_KEY = "iss";
    private static final String SUBJECT_KEY = "sub";
    private static final String AUDIENCE_KEY = "aud";
    private static final String NOT_BEFORE_KEY = "nbf";
    private static final String SCOPE_KEY = "scope";
    private static final String EXPIRES_KEY = "exp";

    private final String _issuer;
    private final String _subject;
    private final List<String> _audience;
    private final Instant _notBefore;
    private final Instant _expires;
    private final String _scope;

    protected OAuthTokenAttributes(Attributes attributes)
    {
        super(attributes);

        _issuer = getMandatoryValue(ISSUER_KEY, String.class);
        _subject = getMandatoryValue(SUBJECT_KEY, String.class);
        _audience = getValuesOfType(String.class, AUDIENCE_KEY);
        // exp and nbf must be stored as Long seconds; a stored 3600 becomes an Instant one hour
        // after the epoch.
        _expires = Instant.ofEpochSecond(getMandatoryValue(EXPIRES_KEY, Long.class));
        _notBefore = Instant.ofEpochSecond(getMandatoryValue(NOT_BEFORE_KEY, Long.class));
        _scope = getMandatoryValue(SCOPE_KEY, String.class);
    }

    /**
     * Static factory method for constructing the attributes describing the token.
     */
    public static OAuthTokenAttributes of(Attributes attributes)
    {
        return new OAuthTokenAttributes(attributes);
    }

    /**
     * Static factory method for constructing the attributes describing the token from the given map.
     */
    public static OAuthTokenAttributes fromMap(Map<String, ?> map)
    {
        return new OAuthTokenAttributes(Attributes.fromMap(map));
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

    public String getScope()
    {
        return _scope;
    }

    /**
     * Returns the time taken from the "iat" attribute.
     */
    public Instant getIssuetAt()
    {
        return getCreated();
    }

    /**
     * Called from the TokenDataAttributes constructor before this class's fields are set; it
     * returns a static constant, so it does not depend on anything this class has yet to assign.
     */
    @Override
    protected String getCreatedKey()
    {
        return ISSUED_AT_KEY;
    }
}
