/*
 * Wraps an attribute map that describes how a client authenticates, and turns it into one typed
 * ClientAuthenticationMethod kept next to the map. The constructors parse the map by testing the
 * type keys in a fixed order, so the first key found picks the method, and the allowed key set for
 * that branch goes to AttributeValueHelper.ensureOnlyKeys. The static factories each build a
 * one-attribute map plus a type hint. withAll merges updates into a new instance, using the
 * current method to pick the discriminator. Callers branch on the result through the sealed
 * interface, either with match or with a pattern switch as in withDefaults.
 */
package se.braveto.identityserver.sdk.attribute.client.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.AttributeContainer;
import se.braveto.identityserver.sdk.attribute.AttributeValueHelper;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;
import se.braveto.identityserver.sdk.attribute.TypedMapAttributeValue;
import se.braveto.identityserver.sdk.authentication.mutualtls.MutualTlsAttributes;

/**
 * A map attribute value describing how a client authenticates to the authorization server
 */
public final class ClientAuthenticationVerifier extends MapAttributeValue implements
        TypedMapAttributeValue<ClientAuthenticationVerifier>
{
    /**
     * Attribute keys that also act as type markers: which of these keys the map holds decides the
     * authentication method.
     */
    public static final String ASYMMETRIC_KEY_ID = "asymmetric_key_id";
    public static final String SYMMETRIC_KEY = "symmetric_key";
    public static final String CREDENTIAL_MANAGER_ID = "credential_manager_id";
    public static final String CLIENT_SECRET = "secret";
    public static final String JWKS = "jwks";
    public static final String JWKS_URI = "jwks_uri";
    public static final String NO_AUTHENTICATION = "no_authentication";
    public static final String MUTUAL_TLS = "mutual_tls";
    public static final String MUTUAL_TLS_BY_PROXY = "mutual_tls_by_proxy";
    /**
     * Set once in each constructor, either parsed from the map or passed in directly, so it always
     * matches the map it was built with.
     */
    private final ClientAuthenticationMethod _clientAuthenticationMethod;

    /**
     * Used by getTypeAttribute to spot the type key in a container that is not a verifier; Set.of
     * gives no iteration order, so the result is only well defined when a container holds a single
     * type key.
     */
    private static final Set<String> TYPES = Set.of(CLIENT_SECRET,
            ASYMMETRIC_KEY_ID,
            SYMMETRIC_KEY,
            CREDENTIAL_MANAGER_ID,
            MUTUAL_TLS,
            MUTUAL_TLS_BY_PROXY,
            JWKS,
            JWKS_URI,
            NO_AUTHENTICATION
    );

    /**
     * Client authentication methods
     */
    public enum ClientAuthenticationType
    {
        /**
         * Type tags returned by each method's getClientAuthenticationType; both mutual TLS
         * variants are represented by the one MutualTlsVerifier record and differ only in its
         * byProxy flag.
         */
        ASYMMETRIC_KEY, SYMMETRIC_KEY, MUTUAL_TLS, MUTUAL_TLS_BY_PROXY,
        CREDENTIAL_MANAGER, SECRET, JWKS, JWKS_URI, NO_AUTHENTICATION;
    }

    /**
     * Maps a type key to its tag, for example "asymmetric_key_id" gives ASYMMETRIC_KEY and
     * "secret" gives SECRET; any other string throws, although getTypeAttribute only passes
     * members of TYPES.
     */
    private static ClientAuthenticationType toClientAuthenticationType(String typeAttribute)
    {
        return switch (typeAttribute)
        {
            case CLIENT_SECRET -> ClientAuthenticationType.SECRET;
            case ASYMMETRIC_KEY_ID -> ClientAuthenticationType.ASYMMETRIC_KEY;
            case SYMMETRIC_KEY -> ClientAuthenticationType.SYMMETRIC_KEY;
            case CREDENTIAL_MANAGER_ID -> ClientAuthenticationType.CREDENTIAL_MANAGER;
            case MUTUAL_TLS -> ClientAuthenticationType.MUTUAL_TLS;
            case MUTUAL_TLS_BY_PROXY -> ClientAuthenticationType.MUTUAL_TLS_BY_PROXY;
            case JWKS -> ClientAuthenticationType.JWKS;
            case JWKS_URI -> ClientAuthenticationType.JWKS_URI;
            case NO_AUTHENTICATION -> ClientAuthenticationType.NO_AUTHENTICATION;
            default -> throw new IllegalArgumentException("Not a client authentication type: " + typeAttribute);
        };
    }

    /**
     * No type hint, so the method is decided by the keys alone; used by of(Iterable) through a
     * constructor reference and by withAll.
     */
    private ClientAuthenticationVerifier(Iterable<Attribute> attributes)
    {
        this(attributes, null);
    }

    /**
     * The hint only changes the result for ASYMMETRIC_KEY and JWKS, whose branches also accept a
     * map that lacks their main key, for example one holding only jwt_validation; every other
     * branch tests keys alone.
     */
    private ClientAuthenticationVerifier(Iterable<Attribute> attributes, @Nullable ClientAuthenticationType type)
    {
        super(attributes);

        // Must come after super(attributes), because createAuthenticationMethod reads the stored
        // map through contains, get and keys.
        _clientAuthenticationMethod = createAuthenticationMethod(type);
    }

    /**
     * Rebuilds the map from an existing mutual TLS method without parsing it again; byProxy picks
     * the key, so a later parse of this map gives the same kind of verifier.
     */
    private ClientAuthenticationVerifier(MutualTlsVerifier method)
    {
        super(List.of(Attribute.of(method.byProxy() ? MUTUAL_TLS_BY_PROXY : MUTUAL_TLS, method.mutualTls())));
        _clientAuthenticationMethod = method;
    }

    @Override
    public ClientAuthenticationVerifier withAll(Iterable<Attribute> attributes)
    {
        var result = new ArrayList<Attribute>(1);

        // For any attribute name, the type converter yields the current MutualTlsAttributes only
        // when this verifier uses mutual TLS, and empty for every other method. The discriminator
        // takes the type from the update container and otherwise falls back to this verifier's own
        // type. That fallback always exists, because getTypeAttribute reads it straight from the
        // parsed method.
        TypedMapAttributeValue.merge(Merger.into(result).withCurrent(this).withUpdates(attributes)
                .withTypeConverter(name -> _clientAuthenticationMethod.match(
                        asymmetricKey -> Optional.empty(),
                        symmetricKey -> Optional.empty(),
                        secret -> Optional.empty(),
                        (MutualTlsVerifier mutualTlsVerifier) -> Optional.ofNullable(mutualTlsVerifier.mutualTls),
                        credentialManager -> Optional.empty(),
                        jwksUri -> Optional.empty(),
                        jwks -> Optional.empty(),
                        Optional::empty
                ))
                .withUnionTypeDiscriminator(container -> getTypeAttribute(container)
                        .orElseGet(() -> getTypeAttribute(this).orElseThrow())));

        // Builds a new instance and leaves this one unchanged; it parses with no hint, so the
        // merged attributes must carry a type key.
        return new ClientAuthenticationVerifier(result);
    }

    /**
     * For a verifier, the type comes from its parsed method, which also covers hint-only cases
     * such as an asymmetric key without asymmetric_key_id. For any other container, it is the tag
     * of a type key it contains, or empty if it has none.
     */
    private static Optional<ClientAuthenticationType> getTypeAttribute(AttributeContainer<?> container)
    {
        if (container instanceof ClientAuthenticationVerifier verifier)
        {
            return Optional.of(verifier.getClientAuthenticationMethod().getClientAuthenticationType());
        }

        return TYPES.stream()
                .filter(container::contains)
                .findFirst()
                .map(ClientAuthenticationVerifier::toClientAuthenticationType);
    }

    /**
     * Branch order: secret, asymmetric key (or its hint), symmetric key, mutual TLS, mutual TLS by
     * proxy, credential manager, JWKS (or its hint), JWKS URI, no authentication. For example,
     * {secret, symmetric_key} takes the Secret branch, and only {secret} is passed as the allowed
     * set alongside both present keys.
     */
    private ClientAuthenticationMethod createAuthenticationMethod(@Nullable ClientAuthenticationType type)
    {
        if (contains(CLIENT_SECRET))
        {
            AttributeValueHelper.ensureOnlyKeys("Secret", Set.of(CLIENT_SECRET), keys());
            // getStringValue reads the value stored under the secret key as the record's single
            // component.
            return new Secret(AttributeValueHelper.getStringValue(get(CLIENT_SECRET)));
        }
        else if (contains(ASYMMETRIC_KEY_ID) || type == ClientAuthenticationType.ASYMMETRIC_KEY)
        {
            // An asymmetric key may carry an optional jwt_validation map next to the key id.
            AttributeValueHelper.ensureOnlyKeys("AsymmetricKey",
                    Set.of(ASYMMETRIC_KEY_ID, AsymmetricKey.JWT_VALIDATION),
                    keys());
            // The jwt_validation value is read as a nested map and wrapped by
            // AssertionJwtValidationAttributes.of.
            return new AsymmetricKey(AttributeValueHelper.getStringValue(get(ASYMMETRIC_KEY_ID)),
                    AssertionJwtValidationAttributes.of(AttributeValueHelper.getMapAttributeValue(get(AsymmetricKey.JWT_VALIDATION))));
        }
        else if (contains(SYMMETRIC_KEY))
        {
            AttributeValueHelper.ensureOnlyKeys("SymmetricKey", Set.of(SYMMETRIC_KEY), keys());
            return new SymmetricKey(AttributeValueHelper.getStringValue(get(SYMMETRIC_KEY)));
        }
        else if (contains(MUTUAL_TLS))
        {
            AttributeValueHelper.ensureOnlyKeys("MutualTlsVerifier", Set.of(MUTUAL_TLS), keys());
            // false marks the direct variant, so getClientAuthenticationType reports MUTUAL_TLS.
            return new MutualTlsVerifier(false, MutualTlsAttributes.of(AttributeValueHelper.getMapAttributeValue(get(MUTUAL_TLS))));
        }
        else if (contains(MUTUAL_TLS_BY_PROXY))
        {
            AttributeValueHelper.ensureOnlyKeys("MutualTlsByProxyVerifier", Set.of(MUTUAL_TLS_BY_PROXY), keys());
            // true marks the proxied variant, so getClientAuthenticationType reports
            // MUTUAL_TLS_BY_PROXY.
            return new MutualTlsVerifier(true, MutualTlsAttributes.of(AttributeValueHelper.getMapAttributeValue(get(MUTUAL_TLS_BY_PROXY))));
        }
        else if (contains(CREDENTIAL_MANAGER_ID))
        {
            AttributeValueHelper.ensureOnlyKeys("CredentialManager", Set.of(CREDENTIAL_MANAGER_ID), keys());
            return new CredentialManager(AttributeValueHelper.getStringValue(get(CREDENTIAL_MANAGER_ID)));
        }
        else if (contains(JWKS) || type == ClientAuthenticationType.JWKS)
        {
            // A JWKS method holds the JWK set as a string under jwks, and may also carry a
            // jwt_validation map.
            AttributeValueHelper.ensureOnlyKeys("Jwks", Set.of(JWKS, Jwks.JWT_VALIDATION), keys());
            return new Jwks(AttributeValueHelper.getStringValue(get(JWKS)),
                    AssertionJwtValidationAttributes.of(AttributeValueHelper.getMapAttributeValue(get(Jwks.JWT_VALIDATION))));
        }
        else if (contains(JWKS_URI))
        {
            AttributeValueHelper.ensureOnlyKeys("JwksUriVerifier", Set.of(JWKS_URI, JwksUriVerifier.JWT_VALIDATION), keys());
            // Unlike the other methods, jwks_uri holds a nested map rather than a string; the
            // factory ofJwksUri stores a JwksUri value here.
            var jwksUri = AttributeValueHelper.getMapAttributeValue(get(JWKS_URI));

            if (jwksUri == null)
            {
                // Reached when the nested jwks_uri value gives no map.
                throw new IllegalArgumentException("Invalid empty object for JwksUriVerifier");
            }

            // The inner map may only hold uri and http_client_id; the outer map may also hold
            // jwt_validation.
            AttributeValueHelper.ensureOnlyKeys("JwksUriVerifier", Set.of("uri", "http_client_id"), jwksUri.keys());
            return new JwksUriVerifier(
                    AttributeValueHelper.getStringValue(jwksUri.get("uri")),
                    AttributeValueHelper.getStringValue(jwksUri.get("http_client_id")),
                    AssertionJwtValidationAttributes.of(AttributeValueHelper.getMapAttributeValue(get(JwksUriVerifier.JWT_VALIDATION)))
            );
        }
        else if (contains(NO_AUTHENTICATION))
        {
            AttributeValueHelper.ensureOnlyKeys("NoAuthentication", Set.of(NO_AUTHENTICATION), keys());
            // Only the presence of the key counts; its value is never read, and every such map
            // gives the shared singleton.
            return NoAuthentication.INSTANCE;
        }
        else
        {
            // Reached when none of the type keys is present and the hint is neither ASYMMETRIC_KEY
            // nor JWKS; the message includes the map's contents.
            throw new IllegalArgumentException("Invalid object for ClientAuthenticationVerifier: " + asMap());
        }
    }

    public static ClientAuthenticationVerifier of(Iterable<Attribute> attributes)
    {
        // Passes the class and the no-hint constructor to the shared static of helper, so the
        // parse uses the keys alone.
        return of(attributes, ClientAuthenticationVerifier.class, ClientAuthenticationVerifier::new);
    }

    public static ClientAuthenticationVerifier of(Iterable<Attribute> attributes, ClientAuthenticationType type)
    {
        // Parses with a hint, which lets a map that lacks asymmetric_key_id or jwks still be read
        // as that method.
        return new ClientAuthenticationVerifier(attributes, type);
    }

    public static ClientAuthenticationVerifier ofAsymmetricKeyId(String asymmetricKeyId)
    {
        // Each of the following factories builds a one-entry map whose key already selects the
        // branch; the hint only matters for the asymmetric key and JWKS cases.
        return new ClientAuthenticationVerifier(List.of(
                Attribute.of(ASYMMETRIC_KEY_ID, asymmetricKeyId)), ClientAuthenticationType.ASYMMETRIC_KEY);
    }

    public static ClientAuthenticationVerifier ofSymmetricKey(String symmetricKey)
    {
        return new ClientAuthenticationVerifier(List.of(
                Attribute.of(SYMMETRIC_KEY, symmetricKey)), ClientAuthenticationType.SYMMETRIC_KEY);
    }

    public static ClientAuthenticationVerifier ofMutualTls(MutualTlsAttributes mutualTls)
    {
        // Both mutual TLS factories store the MutualTlsAttributes object as the value, and parsing
        // reads it back with getMapAttributeValue.
        return new ClientAuthenticationVerifier(List.of(
                Attribute.of(MUTUAL_TLS, mutualTls)), ClientAuthenticationType.MUTUAL_TLS);
    }

    public static ClientAuthenticationVerifier ofMutualTlsByProxy(MutualTlsAttributes mutualTls)
    {
        return new ClientAuthenticationVerifier(List.of(
                Attribute.of(MUTUAL_TLS_BY_PROXY, mutualTls)), ClientAuthenticationType.MUTUAL_TLS_BY_PROXY);
    }

    public static ClientAuthenticationVerifier ofCredentialManagerId(String credentialManagerId)
    {
        return new ClientAuthenticationVerifier(List.of(
                Attribute.of(CREDENTIAL_MANAGER_ID, credentialManagerId)), ClientAuthenticationType.CREDENTIAL_MANAGER);
    }

    public static ClientAuthenticationVerifier ofClientSecret(String clientSecret)
    {
        return new ClientAuthenticationVerifier(List.of(Attribute.of(CLIENT_SECRET, clientSecret)),
                ClientAuthenticationType.SECRET);
    }

    public static ClientAuthenticationVerifier ofJwks(String jwks)
    {
        // The JWK set is stored as a string, so it is parsed as Jwks with no jwt_validation.
        return new ClientAuthenticationVerifier(List.of(Attribute.of(JWKS, jwks)), ClientAuthenticationType.JWKS);
    }

    public static ClientAuthenticationVerifier ofJwksUri(String jwksUri, @Nullable String httpClientId)
    {
        // Stores the URI and the optional HTTP client id as one nested JwksUri value, matching the
        // shape that the jwks_uri branch of createAuthenticationMethod expects.
        return new ClientAuthenticationVerifier(List.of(Attribute.of(JWKS_URI, new JwksUri(jwksUri, httpClientId))),
                ClientAuthenticationType.JWKS_URI);
    }

    public static ClientAuthenticationVerifier ofNoAuthentication()
    {
        // The "no_auth" value is a placeholder; parsing only checks that the no_authentication key
        // exists.
        return new ClientAuthenticationVerifier(List.of(Attribute.of(NO_AUTHENTICATION, "no_auth")),
                ClientAuthenticationType.NO_AUTHENTICATION);
    }

    public ClientAuthenticationMethod getClientAuthenticationMethod()
    {
        return _clientAuthenticationMethod;
    }

    /**
     * Labels equal to the names passed to ensureOnlyKeys for each branch, one per method, with the
     * direct and proxied mutual TLS variants labelled separately.
     */
    public static final class Types
    {

        public static final String SECRET = "Secret";
        public static final String ASYMMETRIC_KEY = "AsymmetricKey";
        public static final String SYMMETRIC_KEY = "SymmetricKey";
        public static final String MUTUAL_TLS = "MutualTlsVerifier";
        public static final String MUTUAL_TLS_BY_PROXY = "MutualTlsByProxyVerifier";
        public static final String CREDENTIAL_MANAGER = "CredentialManager";
        public static final String NO_AUTHENTICATION = "NoAuthentication";
        public static final String JWKS = "Jwks";
        public static final String JWKS_URI = "JwksUriVerifier";
    }

    /**
     * Returns null for null input. Only mutual TLS verifiers can change. Every other method
     * returns the same instance. The switch needs no default, because the sealed interface lists
     * every case, so adding a permitted type means adding a case here.
     */
    public static @Nullable ClientAuthenticationVerifier withDefaults(@Nullable ClientAuthenticationVerifier verifier)
    {
        if (verifier == null)
        {
            return null;
        }
        return switch (verifier.getClientAuthenticationMethod())
        {
            case AsymmetricKey ignore -> verifier;
            case CredentialManager ignore -> verifier;
            case MutualTlsVerifier mutualTlsVerifier ->
            {
                MutualTlsVerifier verifierWithDefaults = mutualTlsVerifier.withDefaults();
                // The identity check keeps the original instance whenever
                // MutualTlsVerifier.withDefaults returned itself, that is, when its attributes had
                // nothing to fill in.
                yield verifierWithDefaults == mutualTlsVerifier
                        ? verifier
                        : new ClientAuthenticationVerifier(verifierWithDefaults);
            }
            case NoAuthentication ignore -> verifier;
            case Secret ignore -> verifier;
            case SymmetricKey ignore -> verifier;
            case JwksUriVerifier ignore -> verifier;
            case Jwks ignore -> verifier;
        };
    }

    /**
     * The client authenticates to the authorization server using the client secret.
     *
     * @param clientSecret The client secret
     */
    public record Secret(String clientSecret) implements ClientAuthenticationMethod
    {
        @Override
        public ClientAuthenticationType getClientAuthenticationType()
        {
            return ClientAuthenticationType.SECRET;
        }

        @Override
        public <T> T match(Function<AsymmetricKey, T> onAsymmetricKey,
                Function<SymmetricKey, T> onSymmetricKey,
                Function<Secret, T> onSecret,
                Function<MutualTlsVerifier, T> onMutualTls,
                Function<CredentialManager, T> onCredentialManager, Function<JwksUriVerifier, T> onJwksUri,
                Function<Jwks, T> onJwks, Supplier<T> onNoAuthentication)
        {
            // Calls only the secret handler; each method's match works the same way and calls the
            // single handler for its own type.
            return onSecret.apply(this);
        }
    }

    /**
     * The client authenticates to the authorization server using private key JWT.
     *
     * @param keyId  The id of the public key to authenticate the JWT against.
     */
    public record AsymmetricKey(String keyId, @Nullable AssertionJwtValidationAttributes jwtValidation) implements
            ClientAuthenticationMethod
    {
        /**
         * Attribute key for an optional nested map of JWT validation settings, read in
         * createAuthenticationMethod through AssertionJwtValidationAttributes.of.
         */
        public static final String JWT_VALIDATION = "jwt_validation";

        /**
         * Key id only, with no JWT validation settings.
         */
        public AsymmetricKey(String keyId)
        {
            this(keyId, null);
        }

        @Override
        public ClientAuthenticationType getClientAuthenticationType()
        {
            return ClientAuthenticationType.ASYMMETRIC_KEY;
        }

        @Override
        public <T> T match(Function<AsymmetricKey, T> onAsymmetricKey,
                Function<SymmetricKey, T> onSymmetricKey,
                Function<Secret, T> onSecret,
                Function<MutualTlsVerifier, T> onMutualTls,
                Function<CredentialManager, T> onCredentialManager, Function<JwksUriVerifier, T> onJwksUri,
                Function<Jwks, T> onJwks, Supplier<T> onNoAuthentication)
        {
            return onAsymmetricKey.apply(this);
        }
    }

    /**
     * The client authenticates to the authorization server using client secret JWT.
     *
     * @param key The symmetric secret to authenticate the JWT
     */
    public record SymmetricKey(String key) implements ClientAuthenticationMethod
    {
        @Override
        public ClientAuthenticationType getClientAuthenticationType()
        {
            return ClientAuthenticationType.SYMMETRIC_KEY;
        }


        @Override
        public <T> T match(Function<AsymmetricKey, T> onAsymmetricKey,
                Function<SymmetricKey, T> onSymmetricKey,
                Function<Secret, T> onSecret,
                Function<MutualTlsVerifier, T> onMutualTls,
                Function<CredentialManager, T> onCredentialManager, Function<JwksUriVerifier, T> onJwksUri,
                Function<Jwks, T> onJwks, Supplier<T> onNoAuthentication)
        {
            return onSymmetricKey.apply(this);
        }
    }

    /**
     * The client authenticates to the authorization server using mutual TLS authentication using a TLS client
     * certificate
     */
    public record MutualTlsVerifier(boolean byProxy, MutualTlsAttributes mutualTls)
            implements ClientAuthenticationMethod
    {
        /**
         * Returns this when MutualTlsAttributes.withDefaults gives back the same object, so
         * callers can detect a change by reference. Otherwise it copies byProxy into a new record.
         */
        public MutualTlsVerifier withDefaults()
        {
            MutualTlsAttributes original = mutualTls();
            MutualTlsAttributes withDefaults = original.withDefaults();

            if (original == withDefaults)
            {
                return this;
            }
            return new MutualTlsVerifier(byProxy(), withDefaults);
        }

        @Override
        public ClientAuthenticationType getClientAuthenticationType()
        {
            // The one record serves both mutual TLS keys; byProxy alone decides which tag it
            // reports.
            return byProxy ? ClientAuthenticationType.MUTUAL_TLS_BY_PROXY : ClientAuthenticationType.MUTUAL_TLS;
        }

        @Override
        public <T> T match(Function<AsymmetricKey, T> onAsymmetricKey,
                Function<SymmetricKey, T> onSymmetricKey,
                Function<Secret, T> onSecret,
                Function<MutualTlsVerifier, T> onMutualTls,
                Function<CredentialManager, T> onCredentialManager, Function<JwksUriVerifier, T> onJwksUri,
                Function<Jwks, T> onJwks, Supplier<T> onNoAuthentication)
        {
            // Both mutual TLS variants reach the same handler, which can read byProxy to tell them
            // apart.
            return onMutualTls.apply(this);
        }
    }

    /**
     * The client authenticates to the authorization server using a credential stored in a credential manager
     *
     * @param credentialManagerId reference to the credential manager id.
     */
    public record CredentialManager(String credentialManagerId) implements ClientAuthenticationMethod
    {
        @Override
        public ClientAuthenticationType getClientAuthenticationType()
        {
            return ClientAuthenticationType.CREDENTIAL_MANAGER;
        }

        @Override
        public <T> T match(Function<AsymmetricKey, T> onAsymmetricKey,
                Function<SymmetricKey, T> onSymmetricKey,
                Function<Secret, T> onSecret,
                Function<MutualTlsVerifier, T> onMutualTls,
                Function<CredentialManager, T> onCredentialManager, Function<JwksUriVerifier, T> onJwksUri,
                Function<Jwks, T> onJwks, Supplier<T> onNoAuthentication)
        {
            return onCredentialManager.apply(this);
        }
    }

    /**
     * The client authenticates to the authorization server using a key in a JWK set, accessible at the configured URI.
     *
     * @param uri A URI to a JWK set containing a public key to authenticate the JWT against.
     * @param httpClientId The id of the HTTP client to use for connections to the JWKS URI, if any.
     */
    public record JwksUriVerifier(String uri, @Nullable String httpClientId,
            @Nullable AssertionJwtValidationAttributes jwtValidation) implements ClientAuthenticationMethod
    {
        /**
         * Same key name as the other jwt_validation constants, read from the outer map next to
         * jwks_uri.
         */
        public static final String JWT_VALIDATION = "jwt_validation";

        /**
         * URI and optional HTTP client id, with no JWT validation settings.
         */
        public JwksUriVerifier(String uri, @Nullable String httpClientId)
        {
            this(uri, httpClientId, null);
        }

        @Override
        public ClientAuthenticationType getClientAuthenticationType()
        {
            return ClientAuthenticationType.JWKS_URI;
        }

        /**
         * Rebuilds the nested jwks_uri value from the URI and client id; jwtValidation is not part
         * of it.
         */
        public JwksUri getAttributes()
        {
            return new JwksUri(uri, httpClientId);
        }

        @Override
        public <T> T match(Function<AsymmetricKey, T> onAsymmetricKey,
                Function<SymmetricKey, T> onSymmetricKey,
                Function<Secret, T> onSecret,
                Function<MutualTlsVerifier, T> onMutualTls,
                Function<CredentialManager, T> onCredentialManager, Function<JwksUriVerifier, T> onJwksUri,
                Function<Jwks, T> onJwks, Supplier<T> onNoAuthentication)
        {
            return onJwksUri.apply(this);
        }
    }

    /**
     * The client authenticates to the authorization server using private key JWT.
     *
     * @param jwks  A JWK set in JSON format containing a public key to authenticate the JWT against.
     */
    public record Jwks(String jwks, @Nullable AssertionJwtValidationAttributes jwtValidation) implements
            ClientAuthenticationMethod
    {
        public static final String JWT_VALIDATION = "jwt_validation";

        /**
         * JWK set only, with no JWT validation settings.
         */
        public Jwks(String jwks)
        {
            this(jwks, null);
        }

        @Override
        public ClientAuthenticationType getClientAuthenticationType()
        {
            return ClientAuthenticationType.JWKS;
        }

        @Override
        public <T> T match(Function<AsymmetricKey, T> onAsymmetricKey,
                Function<SymmetricKey, T> onSymmetricKey,
                Function<Secret, T> onSecret,
                Function<MutualTlsVerifier, T> onMutualTls,
                Function<CredentialManager, T> onCredentialManager, Function<JwksUriVerifier, T> onJwksUri,
                Function<Jwks, T> onJwks, Supplier<T> onNoAuthentication)
        {
            return onJwks.apply(this);
        }

        /**
         * Returns the component unchanged, as the generated accessor would.
         */
        @Override
        public @Nullable AssertionJwtValidationAttributes jwtValidation()
        {
            return jwtValidation;
        }
    }

    /**
     * Carries no data, so a single enum constant is used; its match calls the no-argument
     * supplier.
     */
    public enum NoAuthentication implements ClientAuthenticationMethod
    {
        INSTANCE;

        @Override
        public ClientAuthenticationType getClientAuthenticationType()
        {
            return ClientAuthenticationType.NO_AUTHENTICATION;
        }

        @Override
        public <T> T match(Function<AsymmetricKey, T> onAsymmetricKey,
                Function<SymmetricKey, T> onSymmetricKey,
                Function<Secret, T> onSecret,
                Function<MutualTlsVerifier, T> onMutualTls,
                Function<CredentialManager, T> onCredentialManager, Function<JwksUriVerifier, T> onJwksUri,
                Function<Jwks, T> onJwks, Supplier<T> onNoAuthentication)
        {
            return onNoAuthentication.get();
        }
    }

    /**
     * The sealed list makes pattern switches over methods exhaustive. In match, each permitted
     * type has its own handler, except that both mutual TLS variants share onMutualTls and no
     * authentication uses a Supplier.
     */
    public sealed interface ClientAuthenticationMethod permits AsymmetricKey, SymmetricKey, Secret, MutualTlsVerifier,
            CredentialManager, JwksUriVerifier, Jwks,
            NoAuthentication
    {
        ClientAuthenticationType getClientAuthenticationType();

        <T> T match(Function<AsymmetricKey, T> onAsymmetricKey,
                Function<SymmetricKey, T> onSymmetricKey,
                Function<Secret, T> onSecret,
                Function<MutualTlsVerifier, T> onMutualTls,
                Function<CredentialManager, T> onCredentialManager, Function<JwksUriVerifier, T> onJwksUri,
                Function<Jwks, T> onJwks, Supplier<T> onNoAuthentication);
    }
}
