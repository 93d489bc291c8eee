package se.braveto.identityserver.sdk.attribute.client.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.AttributeContainer;
import se.braveto.identityserver.sdk.attribute.AttributeValueHelper;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;
import se.braveto.identityserver.sdk.attribute.TypedMapAttributeValue;

/**
 * JwtSigningAttributes is a union of:
 * <ul>
 *     <li>{@code {"symmetric_key": "abc123"}}: a shared secret.</li>
 *     <li>{@code {"asymmetric_key_id": "abc456"}}: the ID of an asymmetric key.</li>
 *     <li>{@code {"uri": "https://jwks.example/jwks.json", "http_client_id": "my_http_client"}}: a JWKS endpoint,
 *     optionally with the ID of the HTTP client used to retrieve it.</li>
 * </ul>
 * <p>
 * The class exposes a {@link #match} ("pattern match") method which is what you should preferably use to handle this
 * union value. An example might be:
 * <pre>{@code
 *      jwtSigningAttributes.match(
 *          key -> processSymmetricKey(key),
 *          keyId -> processAsymmetricKeyId(keyId),
 *          jwksUri -> processJwksUri(jwksUri)
 *      );
 * }</pre>
 */
public final class JwtSigningAttributes extends MapAttributeValue implements TypedMapAttributeValue<JwtSigningAttributes> {

    public static final String ASYMMETRIC_KEY = "asymmetric_key_id";

    public static final String SYMMETRIC_KEY = "symmetric_key";

    public static final String URI = "uri";

    public static final String HTTP_CLIENT_ID = "http_client_id";

    private static final String TYPE_NAME = "JwtSigning";

    public static final class Types {

        public static final String ASYMMETRIC_KEY = "AsymmetricKey";

        public static final String SYMMETRIC_KEY = "SymmetricKey";

        public static final String JWKS_URI = "JwksUri";
    }

    private static final Set<String> KEYS = Set.of(ASYMMETRIC_KEY, SYMMETRIC_KEY, URI, HTTP_CLIENT_ID);

    private final String _asymmetricKey;

    private final String _symmetricKey;

    private final String _uri;

    private final String _httpClientId;

    /**
     * Private, so instances come only from the factory methods or from of, which all pass through
     * these checks.
     */
    private JwtSigningAttributes(Iterable<Attribute> attributes) {
        super(attributes);

        var actualKeys = keys();

        // First restricts keys to the known set, then checks that each union branch stands alone.
        AttributeValueHelper.ensureOnlyKeys(TYPE_NAME, KEYS, actualKeys);

        if (contains(ASYMMETRIC_KEY)) {
            // When asymmetric_key_id is present it must be the only key, so it can't be combined
            // with another branch.
            AttributeValueHelper.ensureOnlyKeys(Types.ASYMMETRIC_KEY, Set.of(ASYMMETRIC_KEY), actualKeys);
        }

        if (contains(SYMMETRIC_KEY)) {
            AttributeValueHelper.ensureOnlyKeys(Types.SYMMETRIC_KEY, Set.of(SYMMETRIC_KEY), actualKeys);
        }

        if (contains(URI) || contains(HTTP_CLIENT_ID)) {
            // The JWKS branch permits uri and http_client_id together, but it admits nothing from
            // the other branches.
            AttributeValueHelper.ensureOnlyKeys(Types.JWKS_URI, Set.of(URI, HTTP_CLIENT_ID), actualKeys);
        }

        _asymmetricKey = AttributeValueHelper.getStringValue(get(ASYMMETRIC_KEY));

        _symmetricKey = AttributeValueHelper.getStringValue(get(SYMMETRIC_KEY));

        _uri = AttributeValueHelper.getStringValue(get(URI));

        _httpClientId = AttributeValueHelper.getStringValue(get(HTTP_CLIENT_ID));
    }

    @SuppressWarnings("unused")
    public static JwtSigningAttributes ofSymmetricKey(String symmetricKey) {

        return new JwtSigningAttributes(List.of(Attribute.of(SYMMETRIC_KEY, symmetricKey)));
    }

    @SuppressWarnings("unused")
    public static JwtSigningAttributes ofAsymmetricKeyId(String asymmetricKeyId) {

        return new JwtSigningAttributes(List.of(Attribute.of(ASYMMETRIC_KEY, asymmetricKeyId)));
    }

    public static JwtSigningAttributes ofJwksUri(String uri, @Nullable String httpClientId) {

        var attributes = new ArrayList<Attribute>(2);

        attributes.add(Attribute.of(URI, uri));

        if (httpClientId != null) {
            attributes.add(Attribute.of(HTTP_CLIENT_ID, httpClientId));
        }

        return new JwtSigningAttributes(attributes);
    }

    static public JwtSigningAttributes of(@Nullable Iterable<Attribute> attributes) {
        return of(attributes, JwtSigningAttributes.class, JwtSigningAttributes::new);
    }

    /**
     * Merges updates into the current value while keeping a single branch; the result is validated
     * again by the private constructor.
     */
    @Override
    public JwtSigningAttributes withAll(Iterable<Attribute> attributes) {

        var result = new ArrayList<Attribute>(keys().size());

        TypedMapAttributeValue.merge(Merger.into(result)
                .withCurrent(this)
                .withUpdates(attributes)
                .withUnionTypeDiscriminator(container
                        -> getTypeAttribute(container)
                        .orElseGet(() -> getTypeAttribute(this).orElseThrow())));

        return new JwtSigningAttributes(result);
    }

    /**
     * Finds which union branch a container holds; http_client_id alone maps to uri, so both name
     * the JWKS branch.
     */
    private static Optional<String> getTypeAttribute(AttributeContainer<?> container) {
        return KEYS.stream()
                .filter(container::contains)
                // treat HTTP_CLIENT_ID as part of URI
                .map(key -> key.equals(HTTP_CLIENT_ID) ? URI : key)
                .findFirst();
    }

    /**
     * Pattern matches a {@link JwtSigningAttributes} instance and calls the corresponding {@link Function} parameter.
     * Only one of the functions will be called depending on which key is present in the {@link JwtSigningAttributes} instance.
     *
     * @param onSymmetricKey  to call for a {@code symmetric_key}
     * @param onAsymmetricKey to call for an {@code asymmetric_key_id}
     * @param onJwksUri       to call for a {@link JwksUri}
     */
    @SuppressWarnings("unused")
    public <T> T match(Function<String, T> onSymmetricKey,
                       Function<String, T> onAsymmetricKey,
                       Function<JwksUri, T> onJwksUri) {

        // Symmetric is checked before asymmetric; the constructor allows only one of them, so the
        // order matters only if that rule changes.
        if (_symmetricKey != null) {
            return onSymmetricKey.apply(_symmetricKey);
        }

        if (_asymmetricKey != null) {
            return onAsymmetricKey.apply(_asymmetricKey);
        }

        // Reached when neither key is set, so the uri may be null here, as in a value holding only
        // http_client_id.
        return onJwksUri.apply(new JwksUri(_uri, _httpClientId));
    }

    /**
     * Pattern matches a {@link JwtSigningAttributes} instance and calls all of the corresponding {@link Consumer} parameters.
     * Only one of the consumers will correspond to a non-{@code null} parameter.
     *
     * @param onSymmetricKey  to call for a {@code symmetric_key}
     * @param onAsymmetricKey to call for an {@code asymmetric_key_id}
     * @param onJwksUri       to call for a {@link JwksUri}
     */
    @SuppressWarnings("unused")
    public void matchAll(Consumer<String> onSymmetricKey,
                         Consumer<String> onAsymmetricKey,
                         Consumer<JwksUri> onJwksUri) {

        // Every consumer is called, and the ones for absent branches receive null.
        onSymmetricKey.accept(_symmetricKey);

        onAsymmetricKey.accept(_asymmetricKey);

        // Passes null instead of a JwksUri when no uri is set, even if http_client_id is present.
        onJwksUri.accept(_uri == null ? null : new JwksUri(_uri, _httpClientId));

    }
}
