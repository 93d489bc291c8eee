package se.braveto.identityserver.sdk.attribute.token;

import java.util.Map;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.Attributes;
import se.braveto.identityserver.sdk.attribute.AuthenticationAttributes;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;

/**
 * The attributes of a device code.
 */
public final class DeviceCodeNonceAttributes extends NonceAttributes
{
    private static final String SCOPE_KEY = "scope";
    private static final String DEVICE_CODE_KEY = "deviceCode";
    private static final String CLIENT_ID_KEY = "clientId";
    private static final String NONCE_KEY = "nonce";
    private static final String SID_KEY = "sid";
    private static final String CLAIM_MAP_KEY = "claimMap";
    private static final String PROFILE_KEY = "profile";
    private static final String PURPOSE = "device_code_nonce";

    private final String _deviceCodeValue;
    private final String _clientId;
    private final String _scope;
    private final MapAttributeValue _claims;

    /**
     * The authentication attributes associated with the device code.
     * Set after the authentication has been performed.
     * Can be null if the authentication has not yet been performed.
     */
    @Nullable
    private AuthenticationAttributes _authenticationAttributes;

    @Nullable
    private final String _nonce;
    @Nullable
    private final String _sid;
    @Nullable
    private final String _profile;

    private DeviceCodeNonceAttributes(Attributes attributes)
    {
        // The purpose is forced to "device_code_nonce" before the base constructors validate it,
        // whatever the input says.
        super(attributes.with(Attribute.of(TokenDataAttributes.PURPOSE_KEY, PURPOSE)));

        _scope = getMandatoryValue(SCOPE_KEY, String.class);
        _deviceCodeValue = getMandatoryValue(DEVICE_CODE_KEY, String.class);
        _clientId = getMandatoryValue(CLIENT_ID_KEY, String.class);

        // The claims are stored under "claimMap", not "claims". A non-map value is rejected as if
        // it were missing.
        Attribute claims = getMandatoryAttribute(CLAIM_MAP_KEY);

        if (claims.getAttributeValue() instanceof MapAttributeValue)
        {
            _claims = (MapAttributeValue) claims.getAttributeValue();
        }
        else
        {
            throw new IllegalArgumentException(String.format("Missing %s attribute", CLAIM_MAP_KEY));
        }

        _nonce = getOptionalValue(NONCE_KEY, String.class);
        _sid = getOptionalValue(SID_KEY, String.class);
        _profile = getOptionalValue(PROFILE_KEY, String.class);
    }

    /**
     * Static factory method for constructing the attributes of the device code.
     */
    public static DeviceCodeNonceAttributes of(Attributes attributes)
    {
        return new DeviceCodeNonceAttributes(attributes);
    }

    /**
     * Static factory method for constructing the attributes of the device code from the given map.
     */
    public static DeviceCodeNonceAttributes fromMap(Map<String, ?> map)
    {
        return new DeviceCodeNonceAttributes(Attributes.fromMap(map));
    }

    /**
     * Returns a new version of this object with the given authentication attributes.
     * Used to attach the authentication attributes to the device code after the authentication has been performed.
     */
    public DeviceCodeNonceAttributes withAuthenticationAttributes(AuthenticationAttributes authenticationAttributes)
    {
        // This makes a fully revalidated copy. The authentication attributes live only in the
        // field, not in the map, so toMap() and any copy made from it drop them.
        DeviceCodeNonceAttributes attrs = new DeviceCodeNonceAttributes(Attributes.fromMap(toMap()));

        attrs._authenticationAttributes = authenticationAttributes;

        return attrs;
    }

    public String getDeviceCodeValue()
    {
        return _deviceCodeValue;
    }
    public String getClientId()
    {
        return _clientId;
    }

    public String getScope()
    {
        return _scope;
    }

    @Nullable
    public AuthenticationAttributes getAuthenticationAttributes()
    {
        return _authenticationAttributes;
    }

    public MapAttributeValue getClaims()
    {
        return _claims;
    }

    @Nullable
    public String getNonce()
    {
        return _nonce;
    }

    @Nullable
    public String getSid()
    {
        return _sid;
    }

    @Nullable
    public String getProfile()
    {
        return _profile;
    }
}
