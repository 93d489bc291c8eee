/*
 * Gathers request object settings: a signature verification key, an expected issuer, a nested
 * by-reference configuration and whether unsigned objects are allowed by value. The constructor
 * checks keys against KEYS and converts each entry, turning the by_reference map into
 * ByRefRequestObjectAttributes. withDefaults completes the value by applying the nested defaults
 * and DEFAULT_ALLOW_UNSIGNED_FOR_BY_VALUE, then rebuilds through the four-argument factory, which
 * leaves null arguments out.
 */
package se.braveto.identityserver.sdk.attribute.client.database;

import java.util.ArrayList;
import java.util.Set;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.AttributeValueHelper;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;

public final class RequestObjectAttributes extends MapAttributeValue
{
    public static final String REQUEST_JWT_SIGNATURE_VERIFICATION_KEY = "request_jwt_signature_verification_key";
    public static final String REQUEST_JWT_ISSUER = "request_jwt_issuer";
    public static final String REQUEST_OBJECT_BY_REF = "by_reference";
    public static final String ALLOW_UNSIGNED_FOR_BY_VALUE = "allow_unsigned_for_by_value";
    public static final boolean DEFAULT_ALLOW_UNSIGNED_FOR_BY_VALUE = false;
    private static final String TYPE_NAME = "RequestObject";
    private static final Set<String> KEYS = Set.of(REQUEST_JWT_SIGNATURE_VERIFICATION_KEY, REQUEST_JWT_ISSUER,
            REQUEST_OBJECT_BY_REF, ALLOW_UNSIGNED_FOR_BY_VALUE);

    @Nullable
    private final String _requestJwtSignatureVerificationKey;

    @Nullable
    private final String _requestJwtIssuer;

    @Nullable
    private final ByRefRequestObjectAttributes _byRef;

    @Nullable
    private final Boolean _allowUnsignedForByValue;

    public RequestObjectAttributes(Iterable<Attribute> attributes)
    {
        super(attributes);

        AttributeValueHelper.ensureOnlyKeys(TYPE_NAME, KEYS, keys());

        _requestJwtSignatureVerificationKey = AttributeValueHelper
                .getStringValue(get(REQUEST_JWT_SIGNATURE_VERIFICATION_KEY));
        _requestJwtIssuer = AttributeValueHelper.getStringValue(get(REQUEST_JWT_ISSUER));

        // The nested map is converted here, so its own validation runs when this outer value is
        // built.
        _byRef = ByRefRequestObjectAttributes.of(AttributeValueHelper.getMapAttributeValue(get(REQUEST_OBJECT_BY_REF)));

        _allowUnsignedForByValue = AttributeValueHelper.getBooleanValue(get(ALLOW_UNSIGNED_FOR_BY_VALUE));
    }

    public static RequestObjectAttributes of(@Nullable String jwtSignKey, @Nullable String jwtIssuer,
                                             @Nullable Boolean allowUnsignedForByValue,
                                             @Nullable ByRefRequestObjectAttributes byRef)
    {
        // A capacity of 4 matches the four keys; a null argument leaves its key out.
        var attributes = new ArrayList<Attribute>(4);

        if (jwtSignKey != null)
        {
            attributes.add(Attribute.of(REQUEST_JWT_SIGNATURE_VERIFICATION_KEY, jwtSignKey));
        }

        if (jwtIssuer != null)
        {
            attributes.add(Attribute.of(REQUEST_JWT_ISSUER, jwtIssuer));
        }

        if (allowUnsignedForByValue != null)
        {
            attributes.add(Attribute.of(ALLOW_UNSIGNED_FOR_BY_VALUE, allowUnsignedForByValue));
        }

        if (byRef != null)
        {
            attributes.add(Attribute.of(REQUEST_OBJECT_BY_REF, byRef));
        }

        return new RequestObjectAttributes(attributes);
    }

    @Nullable
    public static RequestObjectAttributes of(@Nullable Iterable<Attribute> attributes)
    {
        // An explicit null check replaces the base helper the sibling classes use; non-null input
        // goes straight to the public constructor.
        if (attributes == null)
        {
            return null;
        }

        return new RequestObjectAttributes(attributes);
    }

    @Nullable
    public String getRequestJwtSignatureVerificationKey()
    {
        return _requestJwtSignatureVerificationKey;
    }

    @Nullable
    public String getRequestJwtIssuer()
    {
        return _requestJwtIssuer;
    }

    @Nullable
    public Boolean allowUnsignedForByValue()
    {
        return _allowUnsignedForByValue;
    }

    @Nullable
    public ByRefRequestObjectAttributes getByRefRequestObjectConfig()
    {
        return _byRef;
    }

    public RequestObjectAttributes withDefaults()
    {
        // Nested defaults are applied first so the identity comparison below can tell whether they
        // changed anything.
        ByRefRequestObjectAttributes byRef = _byRef == null ? null : _byRef.withDefaults();

        // Reference comparison: this is returned only when the flag is already set and the nested
        // withDefaults handed back the same instance, or both are null.
        if (_allowUnsignedForByValue != null && byRef == _byRef)
        {
            return this;
        }

        // Unboxes the stored flag, or uses false when it is absent.
        boolean allowUnsignedForByValue = _allowUnsignedForByValue == null ? DEFAULT_ALLOW_UNSIGNED_FOR_BY_VALUE : _allowUnsignedForByValue;

        // For example, with the flag null, key "k", no issuer and no byRef, of("k", null, false,
        // null) yields a map holding only the key and allow_unsigned_for_by_value set to false.
        return of(_requestJwtSignatureVerificationKey, _requestJwtIssuer, allowUnsignedForByValue, byRef);
    }
}
