/*
 * Describes where a JWT signature key comes from, as one of four alternatives in a single
 * attribute map: a symmetric key, an asymmetric key id, an inline JWKS, or a JWKS URI with an
 * optional HTTP client id. The constructor checks all keys against KEYS, then narrows further so a
 * symmetric or asymmetric key stands alone and the URI keys appear only within their pair. Callers
 * choose an alternative with the ofX factories, read it back through match or matchAll, and change
 * it with withAll, which merges updates using the member found by getTypeAttribute.
 */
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

public final class JwtSigningAttributes extends MapAttributeValue implements TypedMapAttributeValue<JwtSigningAttributes>
{
    public static final String ASYMMETRIC_KEY = "asymmetric_key_id";
    public static final String SYMMETRIC_KEY = "symmetric_key";
    public static final String JWKS_KEY = "jwks";
    public static final String TYPE_NAME = "JwtSigning";

    /**
     * Labels passed to the key check to name each union member.
     */
    public static final class Types
    {
        public static final String ASYMMETRIC_KEY = "AsymmetricKey";
        public static final String SYMMETRIC_KEY = "SymmetricKey";
        public static final String JWKS_URI = "JwksUri";
        public static final String JWKS = "Jwks";
    }

    /**
     * The URI pair sits at the top level of this map, matching how ofJwksUri stores it, not as a
     * nested JwksUri value.
     */
    private static final Set<String> KEYS = Set.of(ASYMMETRIC_KEY, SYMMETRIC_KEY, JwksUri.URI, JwksUri.HTTP_CLIENT_ID, JWKS_KEY);

    private final String _asymmetricKey;
    private final String _symmetricKey;
    private final String _jwks;
    private final String _uri;
    private final String _httpClientId;

    private JwtSigningAttributes(Iterable<Attribute> attributes)
    {
        super(attributes);

        // The key set is read once and reused by every check below.
        Set<String> actualKeys = keys();
        AttributeValueHelper.ensureOnlyKeys(TYPE_NAME, KEYS, actualKeys);

        if (contains(ASYMMETRIC_KEY))
        {
            AttributeValueHelper.ensureOnlyKeys(Types.ASYMMETRIC_KEY, Set.of(ASYMMETRIC_KEY), actualKeys);
        }

        if (contains(SYMMETRIC_KEY))
        {
            AttributeValueHelper.ensureOnlyKeys(Types.SYMMETRIC_KEY, Set.of(SYMMETRIC_KEY), actualKeys);
        }

        // Either URI key triggers the check against the URI pair, so a client id without a URI
        // still goes through this branch.
        if (contains(JwksUri.URI) || contains(JwksUri.HTTP_CLIENT_ID))
        {
            AttributeValueHelper.ensureOnlyKeys(Types.JWKS_URI, Set.of(JwksUri.URI, JwksUri.HTTP_CLIENT_ID), actualKeys);
        }

        _asymmetricKey = AttributeValueHelper.getStringValue(get(ASYMMETRIC_KEY));
        _symmetricKey = AttributeValueHelper.getStringValue(get(SYMMETRIC_KEY));
        _jwks = AttributeValueHelper.getStringValue(get(JWKS_KEY));
        _uri = AttributeValueHelper.getStringValue(get(JwksUri.URI));
        _httpClientId = AttributeValueHelper.getStringValue(get(JwksUri.HTTP_CLIENT_ID));
    }

    public static JwtSigningAttributes ofSymmetricKey(String symmetricKey)
    {
        return new JwtSigningAttributes(List.of(Attribute.of(SYMMETRIC_KEY, symmetricKey)));
    }

    public static JwtSigningAttributes ofAsymmetricKeyId(String asymmetricKeyId)
    {
        return new JwtSigningAttributes(List.of(Attribute.of(ASYMMETRIC_KEY, asymmetricKeyId)));
    }

    public static JwtSigningAttributes ofJwks(String jwks)
    {
        return new JwtSigningAttributes(List.of(Attribute.of(JWKS_KEY, jwks)));
    }

    /**
     * Uses the same null skipping as JwksUri.createAttributes; with both arguments null the map is
     * empty.
     */
    public static JwtSigningAttributes ofJwksUri(String uri, @Nullable String httpClientId)
    {
        var attributes = new ArrayList<Attribute>(2);

        if (uri != null)
        {
            attributes.add(Attribute.of(JwksUri.URI, uri));
        }

        if (httpClientId != null)
        {
            attributes.add(Attribute.of(JwksUri.HTTP_CLIENT_ID, httpClientId));
        }

        return new JwtSigningAttributes(attributes);
    }

    public static JwtSigningAttributes of(@Nullable Iterable<Attribute> attributes)
    {
        return of(attributes, JwtSigningAttributes.class, JwtSigningAttributes::new);
    }

    @Override
    public JwtSigningAttributes withAll(Iterable<Attribute> attributes)
    {
        // The capacity is sized from the current key count, which is at most two for a valid
        // value.
        ArrayList<Attribute> result = new ArrayList<>(keys().size());

        // The discriminator prefers the member found in the given container and falls back to this
        // value's member; if neither has any key, orElseThrow throws NoSuchElementException.
        TypedMapAttributeValue.merge(Merger.into(result)
                .withCurrent(this)
                .withUpdates(attributes)
                .withUnionTypeDiscriminator(container ->
                        getTypeAttribute(container).orElseGet(() -> getTypeAttribute(this).orElseThrow())));

        return new JwtSigningAttributes(result);
    }

    // Both JWKS URI keys identify the same union member, reported as the URI key
    private static Optional<String> getTypeAttribute(AttributeContainer<?> container)
    {
        return KEYS.stream()
                .filter(container::contains)
                .map(key -> key.equals(JwksUri.HTTP_CLIENT_ID) ? JwksUri.URI : key)
                .findFirst();
    }

    /**
     * Checks run in a fixed order: symmetric, asymmetric, then JWKS. Anything else, including a
     * value with no keys, goes to onJwksUri with a JwksUri built from the stored URI and client
     * id, either of which may be null.
     */
    public <T> T match(Function<String, T> onSymmetricKey,
                       Function<String, T> onAsymmetricKey,
                       Function<JwksUri, T> onJwksUri, Function<String, T> onJwks)
    {
        if (_symmetricKey != null)
        {
            return onSymmetricKey.apply(_symmetricKey);
        }
        else if (_asymmetricKey != null)
        {
            return onAsymmetricKey.apply(_asymmetricKey);
        }
        else if (_jwks != null)
        {
            return onJwks.apply(_jwks);
        }

        return onJwksUri.apply(new JwksUri(_uri, _httpClientId));
    }

    public void matchAll(Consumer<String> onSymmetricKey,
                         Consumer<String> onAsymmetricKey,
                         Consumer<JwksUri> onJwksUri,
                         Consumer<String> onJwks)
    {
        // Every consumer is called, receiving null when its member is absent; for example, with
        // only an asymmetric id, onAsymmetricKey gets the id and the other three get null.
        onSymmetricKey.accept(_symmetricKey);
        onAsymmetricKey.accept(_asymmetricKey);
        onJwks.accept(_jwks);
        // The URI consumer gets a JwksUri only when a URI is set, so a client id alone yields
        // null.
        onJwksUri.accept(_uri == null ? null : new JwksUri(_uri, _httpClientId));
    }
}
