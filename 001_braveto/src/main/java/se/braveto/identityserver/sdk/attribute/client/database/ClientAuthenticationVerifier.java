package se.braveto.identityserver.sdk.attribute.client.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.AttributeContainer;
import se.braveto.identityserver.sdk.attribute.AttributeValueHelper;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;
import se.braveto.identityserver.sdk.attribute.NullAttributeValue;
import se.braveto.identityserver.sdk.attribute.TypedMapAttributeValue;
import se.braveto.identityserver.sdk.authentication.mutualtls.MutualTlsAttributes;

/**
 * Represents the types of Client Authentication.
 */
public final class ClientAuthenticationVerifier extends MapAttributeValue
        implements TypedMapAttributeValue<ClientAuthenticationVerifier>
{
    public static final String ASYMMETRIC_KEY_ID = "asymmetric_key_id";
    public static final String SYMMETRIC_KEY = "symmetric_key";
    public static final String CREDENTIAL_MANAGER_ID = "credential_manager_id";
    public static final String CLIENT_SECRET = "secret";
    public static final String NO_AUTHENTICATION = "no_authentication";
    public static final String MUTUAL_TLS = "mutual_tls";
    public static final String MUTUAL_TLS_BY_PROXY = "mutual_tls_by_proxy";
    /**
     * Set in the field initialiser, which runs after super(attributes), so keys() and get()
     * already see the parsed map; a value matching no branch throws during construction.
     */
    private final ClientAuthenticationMethod _clientAuthenticationMethod = createAuthenticationMethod();

    /**
     * The different type of Client Authentication
     */
    public enum ClientAuthenticationType
    {
        /**
         * Private-key-jwt
         */
        ASYMMETRIC_KEY,
        /**
         * Symmetric-key-jwt
         */
        SYMMETRIC_KEY,
        /**
         * Client authentication using mutual TLS
         */
        MUTUAL_TLS,
        /**
         * Client authentication using a credential manager.
         */
        CREDENTIAL_MANAGER,
        /**
         * Client authentication using a client secret.
         */
        SECRET,
        /**
         * No client authentication.
         */
        NO_AUTHENTICATION
    }

    /**
     * The type names in the database schema
     */
    public static final class Types
    {
        /**
         * The type name used in the database
         */
        public static final String SECRET = "Secret";
        public static final String ASYMMETRIC_KEY = "AsymmetricKey";
        public static final String SYMMETRIC_KEY = "SymmetricKey";
        public static final String MUTUAL_TLS = "MutualTlsVerifier";
        public static final String MUTUAL_TLS_BY_PROXY = "MutualTlsByProxyVerifier";
        public static final String CREDENTIAL_MANAGER = "CredentialManager";
        public static final String NO_AUTHENTICATION = "NoAuthentication";
    }

    /**
     * Represents a Client Authentication Method implementation.
     */
    public sealed interface ClientAuthenticationMethod permits AsymmetricKey, SymmetricKey, Secret,
            MutualTlsVerifier, CredentialManager, NoAuthentication
    {
        /**
         * @return The {@link ClientAuthenticationType}
         */
        ClientAuthenticationType getClientAuthenticationType();

        /**
         * A match method to minimize type specific typecasting. Call the correct {@link Function} / {@link Supplier}
         * depending of the type of {@link ClientAuthenticationMethod}. The result of the called {@link Function} / {@link Supplier}
         * will be the result of this method.
         *
         * @param onAsymmetricKey   Method to be called if this client authentication method uses an asymmetric key.
         * @param onSymmetricKey    Method to be called if this client authentication method uses a symmetric key.
         * @param onSecret          Method to be called if this client authentication method uses a client secret.
         * @param onMutualTls       Method to be called if this client authentication method uses mTLS.
         * @param onCredentialManager Method to be called if this client authentication method uses a credential manager.
         * @param onNoAuthentication Method to be called if client does not have any client authentication method configured.
         * @param <T>               The type of the result of the public match methods.
         * @return The result of the called match method.
         */
        <T> T match(Function<AsymmetricKey, T> onAsymmetricKey,
                    Function<SymmetricKey, T> onSymmetricKey,
                    Function<Secret, T> onSecret,
                    Function<MutualTlsVerifier, T> onMutualTls,
                    Function<CredentialManager, T> onCredentialManager,
                    Supplier<T> onNoAuthentication);
    }

    /**
     * The possible type keys, one per variant; getTypeAttribute returns the first that a container
     * holds, in this order, as a null-valued marker naming the variant.
     */
    private static final List<Attribute> TYPE_ATTRIBUTES = List.of(
            Attribute.of(CLIENT_SECRET, NullAttributeValue.getInstance()),
            Attribute.of(ASYMMETRIC_KEY_ID, NullAttributeValue.getInstance()),
            Attribute.of(SYMMETRIC_KEY, NullAttributeValue.getInstance()),
            Attribute.of(CREDENTIAL_MANAGER_ID, NullAttributeValue.getInstance()),
            Attribute.of(MUTUAL_TLS, NullAttributeValue.getInstance()),
            Attribute.of(MUTUAL_TLS_BY_PROXY, NullAttributeValue.getInstance()),
            Attribute.of(NO_AUTHENTICATION, NullAttributeValue.getInstance())
    );

    private ClientAuthenticationVerifier(Iterable<Attribute> attributes)
    {
        // All validation happens through the field initialiser for _clientAuthenticationMethod.
        super(attributes);
    }

    /**
     * Creates a new instance of {@code ClientAuthenticationVerifier} by updating the existing attributes with the given
     * set of attributes.
     * <p>
     * Any overlapping attributes from the provided set will override the existing ones with the same name/key.
     * Attributes that are not present in the provided set will remain unchanged.
     * </p>
     *
     * @param attributes The attributes to be used to update the existing ones in the {@code ClientAuthenticationVerifier}
     *                   instance.
     * @return A new {@code ClientAuthenticationVerifier} instance with the updated set of attributes.
     *
     * @throws IllegalArgumentException if the combination of attributes leads to ambiguous or invalid state.
     */
    @Override
    public ClientAuthenticationVerifier withAll(Iterable<Attribute> attributes)
    {
        // Capacity 1, since every valid variant holds exactly one key.
        final var result = new ArrayList<Attribute>(1);

        TypedMapAttributeValue.merge(TypedMapAttributeValue.Merger.into(result)
                .withCurrent(this)
                .withUpdates(attributes)
                .withTypeConverter(name -> !MUTUAL_TLS.equals(name.getSimpleName())
                        && !MUTUAL_TLS_BY_PROXY.equals(name.getSimpleName())
                        ? Optional.empty()
                        : _clientAuthenticationMethod.match(asymmetricKey -> Optional.empty(),
                                                            symmetricKey -> Optional.empty(),
                                                            secret -> Optional.empty(),
                                                            mutualTlsVerifier -> Optional.ofNullable(((MutualTlsVerifier) mutualTlsVerifier).mutualTls),
                                                            credentialManager -> Optional.empty(),
                                                            Optional::empty))
                .withUnionTypeDiscriminator(container ->
                     getTypeAttribute(container).orElseGet(() -> getTypeAttribute(this).orElseThrow())));

        return new ClientAuthenticationVerifier(result);
    }

    /**
     * Returns the first marker in TYPE_ATTRIBUTES order whose key the container holds, or empty if
     * it holds none.
     */
    private static Optional<Attribute> getTypeAttribute(AttributeContainer<?> container)
    {
        return TYPE_ATTRIBUTES.stream()
                .filter(attribute -> container.contains(attribute.getName().getSimpleName()))
                .findFirst();
    }

    private ClientAuthenticationMethod createAuthenticationMethod()
    {
        // Branch order sets precedence when several type keys are present, but each branch's
        // ensureOnlyKeys then rejects the extra key, so a mixed map always fails.
        if (contains(CLIENT_SECRET))
        {
            AttributeValueHelper
                    .ensureOnlyKeys(Types.SECRET, Set.of(CLIENT_SECRET), keys());

            return new Secret(AttributeValueHelper.getStringValue(get(CLIENT_SECRET)));
        }
        else if (contains(ASYMMETRIC_KEY_ID))
        {
            AttributeValueHelper
                    .ensureOnlyKeys(Types.ASYMMETRIC_KEY, Set.of(ASYMMETRIC_KEY_ID), keys());

            return new AsymmetricKey(AttributeValueHelper.getStringValue(get(ASYMMETRIC_KEY_ID)));
        }
        else if (contains(SYMMETRIC_KEY))
        {
            AttributeValueHelper
                    .ensureOnlyKeys(Types.SYMMETRIC_KEY, Set.of(SYMMETRIC_KEY), keys());

            return new SymmetricKey(AttributeValueHelper.getStringValue(get(SYMMETRIC_KEY)));
        }
        else if (contains(MUTUAL_TLS))
        {
            AttributeValueHelper
                    .ensureOnlyKeys(Types.MUTUAL_TLS, Set.of(MUTUAL_TLS), keys());

            // byProxy is false here; the proxy variant below builds the same record type with
            // true, so both report MUTUAL_TLS.
            return new MutualTlsVerifier(false, MutualTlsAttributes.of(AttributeValueHelper
                    .getMapAttributeValue(get(MUTUAL_TLS))));
        }
        else if (contains(MUTUAL_TLS_BY_PROXY))
        {
            AttributeValueHelper
                    .ensureOnlyKeys(Types.MUTUAL_TLS_BY_PROXY, Set.of(MUTUAL_TLS_BY_PROXY), keys());

            return new MutualTlsVerifier(true, MutualTlsAttributes.of(AttributeValueHelper
                    .getMapAttributeValue(get(MUTUAL_TLS_BY_PROXY))));
        }
        else if (contains(CREDENTIAL_MANAGER_ID))
        {
            AttributeValueHelper
                    .ensureOnlyKeys(Types.CREDENTIAL_MANAGER, Set.of(CREDENTIAL_MANAGER_ID), keys());
            return new CredentialManager(AttributeValueHelper.getStringValue(get(CREDENTIAL_MANAGER_ID)));
        }
        else if (contains(NO_AUTHENTICATION))
        {
            // The value stored under no_authentication is never read; only the key's presence
            // counts.
            AttributeValueHelper
                    .ensureOnlyKeys(Types.NO_AUTHENTICATION, Set.of(NO_AUTHENTICATION), keys());
            return NoAuthentication.INSTANCE;
        }

        // Reached only when none of the seven type keys is present, e.g. for an empty map.
        throw new IllegalArgumentException("Invalid object for ClientAuthenticationVerifier: " + asMap());
    }

    /**
     * Creates a new instance of {@code ClientAuthenticationVerifier} with the provided attributes as key-value pairs.
     * This allows for a dynamic creation of a new set of attributes.
     *
     * @param attributes The attributes, represented as an {@code Iterable<Attribute>}, to be used for creating a new instance.
     * @return A new {@code ClientAuthenticationVerifier} instance with the provided attributes.
     */
    public static ClientAuthenticationVerifier of(Iterable<Attribute> attributes)
    {
        return of(attributes, ClientAuthenticationVerifier.class, ClientAuthenticationVerifier::new);
    }

    /**
     * Creates a new {@link ClientAuthenticationVerifier} from {@code asymmetricKeyId}.
     *
     * @param asymmetricKeyId The id of an asymmetric key
     * @return The instance of the {@link ClientAuthenticationVerifier}
     */
    public static ClientAuthenticationVerifier ofAsymmetricKeyId(String asymmetricKeyId)
    {
        return new ClientAuthenticationVerifier(List.of(Attribute.of(ASYMMETRIC_KEY_ID, asymmetricKeyId)));
    }

    /**
     * Creates a new {@link ClientAuthenticationVerifier} from {@code symmetricKey}.
     *
     * @param symmetricKey The symmetric key
     * @return The instance of the {@link ClientAuthenticationVerifier}
     */
    public static ClientAuthenticationVerifier ofSymmetricKey(String symmetricKey)
    {
        return new ClientAuthenticationVerifier(List.of(Attribute.of(SYMMETRIC_KEY, symmetricKey)));
    }

    /**
     * Creates a new {@link ClientAuthenticationVerifier} from {@code credentialManagerId}.
     *
     * @param credentialManagerId The credential manager id
     * @return The instance of the {@link ClientAuthenticationVerifier}
     */
    public static ClientAuthenticationVerifier ofCredentialManagerId(String credentialManagerId)
    {
        return new ClientAuthenticationVerifier(List.of(Attribute.of(CREDENTIAL_MANAGER_ID, credentialManagerId)));
    }

    /**
     * Creates a new {@link ClientAuthenticationVerifier} from {@code clientSecret}.
     *
     * @param clientSecret The client secret
     * @return The instance of the {@link ClientAuthenticationVerifier}
     */
    public static ClientAuthenticationVerifier ofClientSecret(String clientSecret)
    {
        return new ClientAuthenticationVerifier(List.of(Attribute.of(CLIENT_SECRET, clientSecret)));
    }

    /**
     * Creates a new {@link ClientAuthenticationVerifier} with {@link NoAuthentication}.
     *
     * @return The instance of the {@link ClientAuthenticationVerifier}
     */
    public static ClientAuthenticationVerifier ofNoAuthentication()
    {
        // "no_auth" is only a placeholder; createAuthenticationMethod checks for the key and
        // ignores its value.
        return new ClientAuthenticationVerifier(List.of(Attribute.of(NO_AUTHENTICATION, "no_auth")));
    }

    /**
     * Creates a new {@link ClientAuthenticationVerifier} from {@code mutualTls}.
     *
     * @param mutualTls The {@link MutualTlsAttributes}
     * @return The instance of the {@link ClientAuthenticationVerifier}
     */
    public static ClientAuthenticationVerifier ofMutualTls(MutualTlsAttributes mutualTls)
    {
        return new ClientAuthenticationVerifier(List.of(Attribute.of(MUTUAL_TLS, mutualTls)));
    }

    /**
     * Creates a new {@link ClientAuthenticationVerifier} from {@code mutualTls}, verified by proxy.
     *
     * @param mutualTls The {@link MutualTlsAttributes}
     * @return The instance of the {@link ClientAuthenticationVerifier}
     */
    public static ClientAuthenticationVerifier ofMutualTlsByProxy(MutualTlsAttributes mutualTls)
    {
        // Stored under its own key, so the verifier rebuilds it with byProxy set to true.
        return new ClientAuthenticationVerifier(List.of(Attribute.of(MUTUAL_TLS_BY_PROXY, mutualTls)));
    }

    /**
     * @return The {@link ClientAuthenticationMethod} for this {@link ClientAuthenticationVerifier}
     */
    public ClientAuthenticationMethod getClientAuthenticationMethod()
    {
        return _clientAuthenticationMethod;
    }

    /**
     * Represents an asymmetric key client authentication.
     *
     * @param keyId The id of the asymmetric key
     */
    public record AsymmetricKey(String keyId) implements ClientAuthenticationMethod
    {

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
                           Function<CredentialManager, T> onCredentialManager,
                           Supplier<T> onNoAuthentication)
        {
            return onAsymmetricKey.apply(this);
        }
    }

    /**
     * Represents an symmetric key client authentication.
     *
     * @param key The symmetric key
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
                           Function<CredentialManager, T> onCredentialManager,
                           Supplier<T> onNoAuthentication)
        {
            return onSymmetricKey.apply(this);
        }
    }

    /**
     * Represents client secret based client authentication.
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
                           Function<CredentialManager, T> onCredentialManager,
                           Supplier<T> onNoAuthentication)
        {
            return onSecret.apply(this);
        }
    }

    /**
     * Represents mutual tls client authentication
     *
     * @param byProxy Should validate certificate by proxy
     * @param mutualTls The mutual tls attributes
     */
    public record MutualTlsVerifier(boolean byProxy, MutualTlsAttributes mutualTls) implements ClientAuthenticationMethod
    {

        @Override
        public ClientAuthenticationType getClientAuthenticationType()
        {
            return ClientAuthenticationType.MUTUAL_TLS;
        }

        @Override
        public <T> T match(Function<AsymmetricKey, T> onAsymmetricKey,
                           Function<SymmetricKey, T> onSymmetricKey,
                           Function<Secret, T> onSecret,
                           Function<MutualTlsVerifier, T> onMutualTls,
                           Function<CredentialManager, T> onCredentialManager,
                           Supplier<T> onNoAuthentication)
        {
            return onMutualTls.apply(this);
        }
    }

    /**
     * Represents a client authentication with a credential manager instance
     *
     * @param credentialManagerId the credential manager id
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
                           Function<CredentialManager, T> onCredentialManager,
                           Supplier<T> onNoAuthentication)
        {
            return onCredentialManager.apply(this);
        }
    }

    /**
     * Represents that no client authentication is required for this client.
     */
    public enum NoAuthentication implements ClientAuthenticationMethod
    {
        /**
         * Single instance, since no authentication carries no data.
         */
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
                           Function<CredentialManager, T> onCredentialManager,
                           Supplier<T> onNoAuthentication)
        {
            return onNoAuthentication.get();
        }
    }
}
