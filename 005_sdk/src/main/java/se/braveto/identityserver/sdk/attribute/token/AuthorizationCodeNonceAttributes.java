/*
 * Holds the data behind an authorization code nonce. Scope, owner, client id, redirect URI, the
 * redirect-provided flag and the allowed-claims map are required, while the audience list comes
 * from "audience", and state, sid, code challenge, challenge method, profile and confirmation data
 * may be absent. Construction goes through of or fromMap, which add purpose "nonce" before the
 * base classes check the created, purpose and expires attributes; each value is then read once
 * into a final field. Authentication attributes are attached later by
 * withAuthenticationAttributes, which returns a rebuilt copy and leaves this object as it was.
 */
package se.braveto.identityserver.sdk.attribute.token;

import java.util.List;
import java.util.Map;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.Attributes;
import se.braveto.identityserver.sdk.attribute.AuthenticationAttributes;
import se.braveto.identityserver.sdk.attribute.ConfirmationAttributes;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;

/**
 * The attributes of a nonce holding an authorization code.
 */
public final class AuthorizationCodeNonceAttributes extends NonceAttributes implements KeyBoundTokenAttributes
{
    /**
     * Each value is looked up under these exact spellings, including CODE_CHALENGE, so renaming
     * one makes the constructor read a different stored attribute than the one that was written.
     */
    private static final String SCOPE_KEY = "scope";
    private static final String OWNER_KEY = "owner";
    private static final String ALLOWED_CLAIMS_KEY = "claims";
    private static final String AUDIENCE_KEY = "audience";
    private static final String CLIENT_ID_KEY = "clientId";
    private static final String REDIRECT_URI_KEY = "redirectUri";
    private static final String IS_REDIRECT_URI_PROVIDED_KEY = "redirectUriProvided";
    private static final String STATE_KEY = "state";
    private static final String SID_KEY = "sid";
    private static final String CODE_CHALENGE_KEY = "codeChallenge";
    private static final String CODE_CHALENGE_METHOD_KEY = "codeChallengeMethod";
    private static final String PROFILE_KEY = "profile";
    /**
     * Added to the input as the purpose attribute before the base constructor does its mandatory
     * purpose lookup.
     */
    private static final String PURPOSE = "nonce";

    private final String _scope;
    private final String _owner;
    private final MapAttributeValue _allowedClaims;
    private final List<String> _audience;
    private final String _clientId;
    private final String _redirectUri;

    /**
     * Indicates whether the redirect uri was provided in the authorization request.
     */
    private final boolean _isRedirectUriProvided;

    /**
     * The authentication attributes associated with the authorization code.
     * Set after the authentication has been performed.
     * Can be null if the authentication has not yet been performed.
     */
    @Nullable
    private AuthenticationAttributes _authenticationAttributes;

    @Nullable
    private final String _state;
    @Nullable
    private final String _sid;

    @Nullable
    private final String _codeChallenge;
    @Nullable
    private final String _codeChallengeMethod;

    @Nullable
    private final String _profile;
    @Nullable
    private final ConfirmationAttributes _confirmationAttributes;

    private AuthorizationCodeNonceAttributes(Attributes attributes)
    {
        // The purpose must be attached before super runs because the TokenDataAttributes
        // constructor reads it as a mandatory value; without this line, input lacking "purpose"
        // would fail construction.
        super(attributes.with(Attribute.of(TokenDataAttributes.PURPOSE_KEY, PURPOSE)));

        _scope = getMandatoryValue(SCOPE_KEY, String.class);
        _owner = getMandatoryValue(OWNER_KEY, String.class);
        _clientId = getMandatoryValue(CLIENT_ID_KEY, String.class);
        _redirectUri = getMandatoryValue(REDIRECT_URI_KEY, String.class);
        // Unboxed into a primitive boolean, so the stored value has to be a Boolean.
        _isRedirectUriProvided = getMandatoryValue(IS_REDIRECT_URI_PROVIDED_KEY, Boolean.class);
        // The audience is gathered as a list of String values under "audience" rather than read as
        // one mandatory value.
        _audience = getValuesOfType(String.class, AUDIENCE_KEY);

        Attribute allowedClaims = getMandatoryAttribute(ALLOWED_CLAIMS_KEY);

        // A claims attribute whose value is not a map is rejected here with the message "Missing
        // claims attribute".
        if (allowedClaims.getAttributeValue() instanceof MapAttributeValue)
        {
            _allowedClaims = (MapAttributeValue) allowedClaims.getAttributeValue();
        }
        else
        {
            throw new IllegalArgumentException(String.format("Missing %s attribute", ALLOWED_CLAIMS_KEY));
        }

        // These keys may be absent, in which case the matching nullable fields stay null.
        _state = getOptionalValue(STATE_KEY, String.class);
        _sid = getOptionalValue(SID_KEY, String.class);
        _codeChallenge = getOptionalValue(CODE_CHALENGE_KEY, String.class);
        _codeChallengeMethod = getOptionalValue(CODE_CHALENGE_METHOD_KEY, String.class);
        _profile = getOptionalValue(PROFILE_KEY, String.class);
        // Passes this object, still under construction, to ConfirmationAttributes; only the fields
        // assigned above are set at that point.
        _confirmationAttributes = ConfirmationAttributes.fromTokenAttributes(this);
    }

    /**
     * Static factory method for constructing the attributes of the authorization code.
     */
    public static AuthorizationCodeNonceAttributes of(Attributes attributes)
    {
        return new AuthorizationCodeNonceAttributes(attributes);
    }

    /**
     * Static factory method for constructing the attributes of the authorization code from the given map.
     */
    public static AuthorizationCodeNonceAttributes fromMap(Map<String, ?> map)
    {
        return new AuthorizationCodeNonceAttributes(Attributes.fromMap(map));
    }

    /**
     * Returns a new version of this object with the given authentication attributes.
     * Used to attach the authentication attributes to the authorization code after the authentication has been performed.
     */
    public AuthorizationCodeNonceAttributes withAuthenticationAttributes(AuthenticationAttributes authenticationAttributes)
    {
        // Rebuilds a fresh instance from this object's attribute map, so every constructor check
        // runs again and this object is left unchanged.
        AuthorizationCodeNonceAttributes attrs = new AuthorizationCodeNonceAttributes(Attributes.fromMap(toMap()));

        // The authentication attributes are set only on this field and are not added to the
        // attribute set, so a copy made from toMap(), as in the line above, does not carry them.
        attrs._authenticationAttributes = authenticationAttributes;

        return attrs;
    }

    public String getScope()
    {
        return _scope;
    }

    public String getOwner()
    {
        return _owner;
    }

    public MapAttributeValue getAllowedClaims()
    {
        return _allowedClaims;
    }

    public List<String> getAudience()
    {
        return _audience;
    }

    public String getClientId()
    {
        return _clientId;
    }

    public String getRedirectUri()
    {
        return _redirectUri;
    }

    public boolean isRedirectUriProvided() {
        return _isRedirectUriProvided;
    }

    @Nullable
    public AuthenticationAttributes getAuthenticationAttributes()
    {
        return _authenticationAttributes;
    }

    @Nullable
    public String getState()
    {
        return _state;
    }

    @Nullable
    public String getSid()
    {
        return _sid;
    }

    @Nullable
    public String getCodeChallenge()
    {
        return _codeChallenge;
    }

    @Nullable
    public String getCodeChallengeMethod()
    {
        return _codeChallengeMethod;
    }

    @Nullable
    public String getProfile()
    {
        return _profile;
    }

    @Override
    @Nullable
    public ConfirmationAttributes getConfirmationAttributes()
    {
        return _confirmationAttributes;
    }
}
