/*
 * Holds a client's request object settings: the verification key and expected issuer for signed
 * request JWTs, a flag for unsigned by-value objects, and a nested by-reference configuration. The
 * constructor checks the keys against KEYS and then parses each value into a final field, turning
 * the nested map under by_reference into a ByRefRequestObjectAttributes. The four-argument factory
 * builds an attribute list from whichever values are non-null, and the iterable factory returns
 * null for null input.
 */
package se.braveto.identityserver.sdk.attribute.client.database;

import java.util.ArrayList;
import java.util.Set;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.AttributeValueHelper;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;

public final class RequestObjectAttributes extends MapAttributeValue {

    public static final String REQUEST_JWT_SIGNATURE_VERIFICATION_KEY = "request_jwt_signature_verification_key";

    public static final String REQUEST_JWT_ISSUER = "request_jwt_issuer";

    public static final String REQUEST_OBJECT_BY_REF = "by_reference";

    public static final String ALLOW_UNSIGNED_FOR_BY_VALUE = "allow_unsigned_for_by_value";

    private static final String TYPE_NAME = "RequestObject";

    private static final Set<String> KEYS = Set.of(REQUEST_JWT_SIGNATURE_VERIFICATION_KEY, REQUEST_JWT_ISSUER,
            REQUEST_OBJECT_BY_REF, ALLOW_UNSIGNED_FOR_BY_VALUE);

    private final @Nullable String _requestJwtSignatureVerificationKey;

    private final @Nullable String _requestJwtIssuer;

    private final @Nullable ByRefRequestObjectAttributes _byRef;

    private final @Nullable Boolean _allowUnsignedForByValue;

    public RequestObjectAttributes(Iterable<Attribute> attributes) {
        super(attributes);

        // The check runs before any value is parsed, so the conversions below only ever see the
        // four keys listed in KEYS.
        AttributeValueHelper.ensureOnlyKeys(TYPE_NAME, KEYS, keys());

        _requestJwtSignatureVerificationKey = AttributeValueHelper.getStringValue(
                get(REQUEST_JWT_SIGNATURE_VERIFICATION_KEY));

        _requestJwtIssuer = AttributeValueHelper.getStringValue(get(REQUEST_JWT_ISSUER));

        // The by_reference value is read as a nested map and handed to
        // ByRefRequestObjectAttributes.of, so this field holds a typed wrapper rather than raw
        // attributes.
        _byRef = ByRefRequestObjectAttributes.of(AttributeValueHelper.getMapAttributeValue(get(REQUEST_OBJECT_BY_REF)));

        _allowUnsignedForByValue = AttributeValueHelper.getBooleanValue(get(ALLOW_UNSIGNED_FOR_BY_VALUE));

    }

    /**
     * Null arguments are left out of the list, so the key is absent rather than present with a
     * null value; for example, passing only jwtIssuer yields a map with a single attribute.
     */
    public static RequestObjectAttributes of(@Nullable String jwtSignKey,
                                             @Nullable String jwtIssuer,
                                             @Nullable Boolean allowUnsignedForByValue,
                                             @Nullable ByRefRequestObjectAttributes byRef) {
        // A capacity of 4 matches the most attributes that the null checks below can add.
        var attributes = new ArrayList<Attribute>(4);

        if (jwtSignKey != null) {
            attributes.add(Attribute.of(REQUEST_JWT_SIGNATURE_VERIFICATION_KEY, jwtSignKey));
        }

        if (jwtIssuer != null) {
            attributes.add(Attribute.of(REQUEST_JWT_ISSUER, jwtIssuer));
        }

        if (allowUnsignedForByValue != null) {
            attributes.add(Attribute.of(ALLOW_UNSIGNED_FOR_BY_VALUE, allowUnsignedForByValue));
        }

        if (byRef != null) {
            attributes.add(Attribute.of(REQUEST_OBJECT_BY_REF, byRef));
        }

        return new RequestObjectAttributes(attributes);
    }

    @Nullable
    public static RequestObjectAttributes of(@Nullable Iterable<Attribute> attributes) {
        // This returns null directly instead of using the inherited generic of that the sibling
        // classes call.
        if (attributes == null) {
            return null;
        }

        return new RequestObjectAttributes(attributes);
    }

    /**
     * @return the key used to verify the signature of request objects.
     */
    public @Nullable String getRequestJwtSignatureVerificationKey() {
        return _requestJwtSignatureVerificationKey;
    }

    /**
     * @return the Issuer ({@code iss}) claim that should be in the signed request object.
     */
    public @Nullable String getRequestJwtIssuer() {
        return _requestJwtIssuer;
    }

    /**
     * @return whether or not unsigned request objects are allowed when passed by value.
     */
    public @Nullable Boolean allowUnsignedForByValue() {
        return _allowUnsignedForByValue;
    }

    /**
     * @return the configuration for a request object received by reference, or {@code null} if not configured.
     */
    public @Nullable ByRefRequestObjectAttributes getByRefRequestObjectConfig() {
        return _byRef;
    }
}
