/*
 * Wraps an OAuth2 grant-type string in a value object whose equality and hash depend only on that
 * string. As a result, an instance built by of(...) from incoming request text compares equal to
 * the matching predefined constant.
 */
package se.braveto.identityserver.sdk.procedure.token.context;

import java.util.Objects;

/**
 * This class represents the different OAuth2 grant types supported by Braveto.
 */
public class GrantType
{
    /**
     * Each constant is its own instance and of always allocates a new one, so compare grant types
     * with equals, never with ==.
     */
    public static final GrantType REFRESH_TOKEN = GrantType.of("refresh_token");
    public static final GrantType CLIENT_CREDENTIALS = GrantType.of("client_credentials");
    public static final GrantType DEVICE_CODE = GrantType.of("urn:ietf:params:oauth:grant-type:device_code");
    public static final GrantType PASSWORD = GrantType.of("password");
    public static final GrantType ASSERTION = GrantType.of("urn:ietf:params:oauth:grant-type:jwt-bearer");
    public static final GrantType TOKEN_EXCHANGE = GrantType.of("https://braveto.se/grant/accesstoken");
    public static final GrantType AUTHORIZATION_CODE = GrantType.of("authorization_code");
    public static final GrantType PRE_AUTHORIZED_CODE = GrantType.of("urn:ietf:params:oauth:grant-type:pre-authorized_code");
    public static final GrantType CIBA = GrantType.of("urn:openid:params:grant-type:ciba");

    private final String _type;

    private GrantType(String type)
    {
        _type = type;
    }

    public static GrantType of(String type)
    {
        // Rejects null with NullPointerException, so _type is never null for any instance.
        Objects.requireNonNull(type);

        return new GrantType(type);
    }

    public String getGrantTypeString()
    {
        // Returns the exact string given to of, for example "password" for PASSWORD.
        return _type;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GrantType grantType = (GrantType) o;
        return Objects.equals(_type, grantType._type);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(_type);
    }
}
