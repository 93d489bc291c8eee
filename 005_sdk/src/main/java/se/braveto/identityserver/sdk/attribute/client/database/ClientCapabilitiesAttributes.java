/*
 * Holds a client's capabilities as an immutable map keyed by capability path. The constructor
 * checks the top-level keys and parses each present entry into a typed nested capability that
 * validates its own "type" attribute and keys. Capabilities with settings (code, ROPC, assertion,
 * backchannel, HAAPI) carry their own fields. The rest extend SingletonTypedCapability and
 * collapse to one shared instance. The Builder copies the entries into a mutable map and rebuilds
 * through the same constructor. Its static withDefaults collects per-capability updaters and
 * returns a new value only if at least one updater was added.
 */
package se.braveto.identityserver.sdk.attribute.client.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.Attribute;
import se.braveto.identityserver.sdk.attribute.AttributeContainer;
import se.braveto.identityserver.sdk.attribute.AttributeValueException;
import se.braveto.identityserver.sdk.attribute.AttributeValueHelper;
import se.braveto.identityserver.sdk.attribute.ListAttributeValue;
import se.braveto.identityserver.sdk.attribute.MapAttributeValue;
import se.braveto.identityserver.sdk.attribute.NullAttributeValue;
import se.braveto.identityserver.sdk.attribute.TypedMapAttributeValue;

/**
 * Client capabilities representation.
 */
public final class ClientCapabilitiesAttributes extends MapAttributeValue
        implements TypedMapAttributeValue<ClientCapabilitiesAttributes> {

    /**
     * Label passed to ensureOnlyKeys when checking this map's top-level keys.
     */
    private static final String TYPE_NAME = "Capabilities";
    /**
     * Every CapabilityType path and nothing else, so adding an enum constant widens the accepted
     * keys at once. The matching field, constructor line, factory parameter, getter and Builder
     * setter still have to be added by hand.
     */
    private static final Set<String> KEYS = Arrays.stream(CapabilityType.values()).map(cap -> cap.path)
            .collect(Collectors.toSet());

    /**
     * Set once in the constructor from the entry at CapabilityType.Code.path. The factories below
     * add an entry only for a non-null capability, and the getter returns this field unchanged.
     * The other capability fields follow the same pattern.
     */
    @Nullable
    private final CodeCapability _code;

    @Nullable
    private final ImplicitCapability _implicit;

    @Nullable
    private final RopcCapability _ropc;

    @Nullable
    private final AssertionCapability _assertion;

    @Nullable
    private final AssistedTokenCapability _assistedToken;

    @Nullable
    private final BackchannelCapability _backchannel;

    @Nullable
    private final ClientCredentialsCapability _clientCredentials;

    @Nullable
    private final IntrospectionCapability _introspection;

    @Nullable
    private final TokenExchangeCapability _tokenExchange;

    @Nullable
    private final HaapiCapability _haapi;

    @Nullable
    private final OAuthTokenExchangeCapability _oauthTokenExchangeCapability;

    /**
     * Ties each capability's map key (path) to the string its nested "type" attribute must hold,
     * plus two requirement flags.
     */
    public enum CapabilityType
    {
        /**
         * The third argument is requiresUserAuthentication and the fourth
         * requiresConfidentialClient, so Code needs user authentication but not a confidential
         * client.
         */
        Code("code", "CODE", true, false),
        Implicit("implicit", "IMPLICIT", true, false),
        Ropc("resource_owner_password", "ROPC", false, true),
        Assertion("assertion", "ASSERTION", false, true),
        AssistedToken("assisted_token", "ASSISTED_TOKEN", true, false),
        Backchannel("backchannel", "BACKCHANNEL_AUTHENTICATION", false, true),
        ClientCredentials("client_credentials", "CLIENT_CREDENTIALS", false, true),
        Introspection("introspection", "INTROSPECTION", false, true),
        TokenExchange("token_exchange", "TOKEN_EXCHANGE", false, true),
        OAuthTokenExchange("oauth_token_exchange", "OAUTH_TOKEN_EXCHANGE", false, true),
        /**
         * Haapi sets both flags false.
         */
        Haapi("haapi", "HAAPI", false, false);

        public String getPath()
        {
            return path;
        }

        public String getType()
        {
            return type;
        }

        public boolean isUserAuthenticationRequired()
        {
            return requiresUserAuthentication;
        }

        public boolean isConfidentialClientRequired()
        {
            return requiresConfidentialClient;
        }

        /**
         * These fields are package-visible, and the outer class reads them directly instead of
         * through the getters.
         */
        final String path;
        final String type;
        final Attribute typeAttribute;
        final boolean requiresUserAuthentication;
        final boolean requiresConfidentialClient;

        CapabilityType(String path, String type, boolean requiresUserAuthentication, boolean requiresConfidentialClient)
        {
            this.path = path;
            this.type = type;
            // Built once per constant and reused by the factories, so each new capability map
            // starts with its type attribute. TypedCapability.TYPE is a constant string, so the
            // compiler inlines it and the nested class's initialization order does not matter
            // here.
            typeAttribute = Attribute.of(TypedCapability.TYPE, type);
            this.requiresUserAuthentication = requiresUserAuthentication;
            this.requiresConfidentialClient = requiresConfidentialClient;
        }

        /**
         * Linear search that matches on path, not type: ofPath("haapi") returns Haapi, while
         * ofPath("HAAPI") throws IllegalArgumentException.
         */
        public static CapabilityType ofPath(String path)
        {
            for (CapabilityType type : values())
            {
                if (type.path.equals(path))
                {
                    return type;
                }
            }

            throw new IllegalArgumentException("Unknown capability type path: " + path);
        }
    }

    /**
     * Stores the attributes first, checks the keys second, and parses the nested values third. An
     * unknown top-level key therefore fails before any capability is parsed.
     */
    private ClientCapabilitiesAttributes(Iterable<Attribute> attributes)
    {
        super(attributes);
        AttributeValueHelper.ensureOnlyKeys(TYPE_NAME, KEYS, keys());

        // Each line reads the raw map at one path and hands it to that capability's factory, which
        // checks the nested "type" and keys.
        _code = CodeCapability.of(AttributeValueHelper.getMapAttributeValue(get(CapabilityType.Code.path)));
        // The singleton factories take the container directly and return their shared INSTANCE, or
        // null when the container is null.
        _implicit = ImplicitCapability.of(AttributeValueHelper.getMapAttributeValue(get(CapabilityType.Implicit.path)));
        _ropc = RopcCapability.of(AttributeValueHelper.getMapAttributeValue(get(CapabilityType.Ropc.path)));
        _assertion = AssertionCapability.of(AttributeValueHelper.getMapAttributeValue(get(CapabilityType.Assertion.path)));
        _assistedToken = AssistedTokenCapability.of(
                AttributeValueHelper.getMapAttributeValue(get(CapabilityType.AssistedToken.path)));
        _backchannel = BackchannelCapability.of(
                AttributeValueHelper.getMapAttributeValue(get(CapabilityType.Backchannel.path)));
        _clientCredentials = ClientCredentialsCapability.of(
                AttributeValueHelper.getMapAttributeValue(get(CapabilityType.ClientCredentials.path)));
        _introspection = IntrospectionCapability.of(
                AttributeValueHelper.getMapAttributeValue(get(CapabilityType.Introspection.path)));
        _tokenExchange = TokenExchangeCapability.of(
                AttributeValueHelper.getMapAttributeValue(get(CapabilityType.TokenExchange.path)));
        _oauthTokenExchangeCapability = OAuthTokenExchangeCapability.of(
                AttributeValueHelper.getMapAttributeValue(get(CapabilityType.OAuthTokenExchange.path)));
        _haapi = HaapiCapability.of(AttributeValueHelper.getMapAttributeValue(get(CapabilityType.Haapi.path)));
    }

    /**
     * Ten-argument overload that passes null for OAuth token exchange, so the result has no entry
     * at that path.
     */
    public static ClientCapabilitiesAttributes of(@Nullable CodeCapability codeCapability,
                                                  @Nullable ImplicitCapability implicitCapability,
                                                  @Nullable RopcCapability ropcCapability,
                                                  @Nullable AssertionCapability assertionCapability,
                                                  @Nullable AssistedTokenCapability assistedTokenCapability,
                                                  @Nullable BackchannelCapability backchannelCapability,
                                                  @Nullable ClientCredentialsCapability clientCredentialsCapability,
                                                  @Nullable IntrospectionCapability introspectionCapability,
                                                  @Nullable TokenExchangeCapability tokenExchangeCapability,
                                                  @Nullable HaapiCapability haapiCapability)
    {
        return of(codeCapability, implicitCapability, ropcCapability, assertionCapability, assistedTokenCapability,
                backchannelCapability, clientCredentialsCapability, introspectionCapability, tokenExchangeCapability,
                haapiCapability, null);
    }

    /**
     * Adds an entry only for each non-null argument, so a null capability leaves its key absent
     * rather than stored as null.
     */
    public static ClientCapabilitiesAttributes of(@Nullable CodeCapability codeCapability,
                                                  @Nullable ImplicitCapability implicitCapability,
                                                  @Nullable RopcCapability ropcCapability,
                                                  @Nullable AssertionCapability assertionCapability,
                                                  @Nullable AssistedTokenCapability assistedTokenCapability,
                                                  @Nullable BackchannelCapability backchannelCapability,
                                                  @Nullable ClientCredentialsCapability clientCredentialsCapability,
                                                  @Nullable IntrospectionCapability introspectionCapability,
                                                  @Nullable TokenExchangeCapability tokenExchangeCapability,
                                                  @Nullable HaapiCapability haapiCapability,
                                                  @Nullable OAuthTokenExchangeCapability oauthTokenExchangeCapability)
    {
        var attributes = new ArrayList<Attribute>();

        if (codeCapability != null)
        {
            attributes.add(Attribute.of(CapabilityType.Code.path, codeCapability));
        }

        if (implicitCapability != null)
        {
            attributes.add(Attribute.of(CapabilityType.Implicit.path, implicitCapability));
        }

        if (ropcCapability != null)
        {
            attributes.add(Attribute.of(CapabilityType.Ropc.path, ropcCapability));
        }

        if (assertionCapability != null)
        {
            attributes.add(Attribute.of(CapabilityType.Assertion.path, assertionCapability));
        }

        if (assistedTokenCapability != null)
        {
            attributes.add(Attribute.of(CapabilityType.AssistedToken.path, assistedTokenCapability));
        }

        if (backchannelCapability != null)
        {
            attributes.add(Attribute.of(CapabilityType.Backchannel.path, backchannelCapability));
        }

        if (clientCredentialsCapability != null)
        {
            attributes.add(Attribute.of(CapabilityType.ClientCredentials.path, clientCredentialsCapability));
        }

        if (introspectionCapability != null)
        {
            attributes.add(Attribute.of(CapabilityType.Introspection.path, introspectionCapability));
        }

        if (tokenExchangeCapability != null)
        {
            attributes.add(Attribute.of(CapabilityType.TokenExchange.path, tokenExchangeCapability));
        }

        if (haapiCapability != null)
        {
            attributes.add(Attribute.of(CapabilityType.Haapi.path, haapiCapability));
        }

        if (oauthTokenExchangeCapability != null)
        {
            // OAuth token exchange is appended after HAAPI, following the parameter order rather
            // than the enum order.
            attributes.add(Attribute.of(CapabilityType.OAuthTokenExchange.path, oauthTokenExchangeCapability));
        }

        // The constructor parses the capability values it was just given, so their type and key
        // checks run again.
        return new ClientCapabilitiesAttributes(attributes);
    }

    /**
     * Delegates to the inherited generic factory with this class and its private constructor.
     */
    public static ClientCapabilitiesAttributes of(Iterable<Attribute> attributes)
    {
        return of(attributes, ClientCapabilitiesAttributes.class, ClientCapabilitiesAttributes::new);
    }

    /**
     * Builds a new list of the present capabilities on each call, or an empty list if none are
     * set. HAAPI comes before OAuth token exchange, which differs from the enum order.
     */
    public Collection<TypedCapability> getAllCapabilities()
    {
        var result = new ArrayList<TypedCapability>();

        if (_code != null)
        {
            result.add(_code);
        }

        if (_implicit != null)
        {
            result.add(_implicit);
        }


        if (_ropc != null)
        {
            result.add(_ropc);
        }


        if (_assertion != null)
        {
            result.add(_assertion);
        }

        if (_assistedToken != null)
        {
            result.add(_assistedToken);
        }

        if (_backchannel != null)
        {
            result.add(_backchannel);
        }

        if (_clientCredentials != null)
        {
            result.add(_clientCredentials);
        }

        if (_introspection != null)
        {
            result.add(_introspection);
        }

        if (_tokenExchange != null)
        {
            result.add(_tokenExchange);
        }

        if (_haapi != null)
        {
            result.add(_haapi);
        }

        if (_oauthTokenExchangeCapability != null)
        {
            result.add(_oauthTokenExchangeCapability);
        }

        return result;
    }

    /**
     * Merges this value's entries with the updates into a fresh list, then parses that list
     * through the constructor so all validation runs again.
     */
    @Override
    public ClientCapabilitiesAttributes withAll(Iterable<Attribute> attributes)
    {
        List<Attribute> result = new ArrayList<>();

        TypedMapAttributeValue.merge(TypedMapAttributeValue.Merger.into(result).withCurrent(this).withUpdates(attributes)
                .withTypeConverter(name -> {
                    // The converter hands back the current typed value only for the assertion and
                    // haapi names. Those are the two nested classes that implement
                    // TypedMapAttributeValue, and every other name yields empty.
                    if (CapabilityType.Assertion.path.equals(name.getSimpleName()))
                    {
                        return Optional.ofNullable(_assertion);
                    }

                    if (CapabilityType.Haapi.path.equals(name.getSimpleName()))
                    {
                        return Optional.ofNullable(_haapi);
                    }

                    return Optional.empty();
                }));

        return new ClientCapabilitiesAttributes(result);
    }

    @Nullable
    public CodeCapability getCodeCapability()
    {
        return _code;
    }

    @Nullable
    public ImplicitCapability getImplicitCapability()
    {
        return _implicit;
    }

    @Nullable
    public RopcCapability getRopcCapability()
    {
        return _ropc;
    }

    @Nullable
    public AssertionCapability getAssertionCapability()
    {
        return _assertion;
    }

    @Nullable
    public AssistedTokenCapability getAssistedTokenCapability()
    {
        return _assistedToken;
    }

    @Nullable
    public BackchannelCapability getBackchannelCapability()
    {
        return _backchannel;
    }

    @Nullable
    public ClientCredentialsCapability getClientCredentialsCapability()
    {
        return _clientCredentials;
    }

    @Nullable
    public IntrospectionCapability getIntrospectionCapability()
    {
        return _introspection;
    }

    @Nullable
    public TokenExchangeCapability getTokenExchangeCapability()
    {
        return _tokenExchange;
    }

    @Nullable
    public OAuthTokenExchangeCapability getOauthTokenExchangeCapability()
    {
        return _oauthTokenExchangeCapability;
    }

    @Nullable
    public HaapiCapability getHaapiCapability()
    {
        return _haapi;
    }

    /**
     * The supplier is called only when the value is null, so nonNullValueOrElse(null, () -> false)
     * gives false. When the value is non-null, the very same object is returned, which the
     * identity checks in the withDefaults methods rely on.
     */
    private static <T> T nonNullValueOrElse(@Nullable T maybeValue, Supplier<T> supplier)
    {
        if (maybeValue != null)
        {
            return maybeValue;
        }

        return supplier.get();
    }

    /**
     * Common base that checks the map's "type" attribute against the expected capability. The
     * permits clause lists only the direct subclasses; the settings-free ones come through
     * SingletonTypedCapability.
     */
    public static sealed abstract class TypedCapability extends MapAttributeValue
            permits SingletonTypedCapability, CodeCapability, RopcCapability, AssertionCapability,
            BackchannelCapability, HaapiCapability {

        public static final String TYPE = "type";

        /**
         * Always the expected type passed by the subclass, not a parsed value, so getType answers
         * correctly even when the map has no type attribute.
         */
        protected final CapabilityType type;

        protected TypedCapability(Iterable<Attribute> attributes, CapabilityType expectedType)
        {
            super(attributes);
            // Validation runs before the field is set, so a mismatched type throws before
            // construction finishes.
            validateType(this, expectedType);
            type = expectedType;
        }

        public CapabilityType getType()
        {
            return type;
        }

        protected static void validateType(AttributeContainer<?> attributes, CapabilityType expectedType)
        {
            validateType(attributes.get(TYPE), expectedType);
        }

        /**
         * A missing type attribute is accepted, which lets stored maps without "type" load;
         * Builder.addTypeFields fills it in later.
         */
        protected static void validateType(@Nullable Attribute attribute, CapabilityType expectedType)
        {
            if (attribute == null)
            {
                return;
            }

            @Nullable String stringValue = AttributeValueHelper.getStringValue(attribute);
            // The match is exact: for Code only "CODE" passes, and "code" or a non-string value
            // throws AttributeValueException naming the attribute.
            if (!expectedType.type.equals(stringValue))
            {
                throw new AttributeValueException(TYPE, "Capability '" + expectedType.path + "' must have type '" +
                        expectedType.type + "', invalid value: '" + stringValue + "'");
            }

            // Checked after the value, so an attribute with both a wrong name and a wrong value
            // reports the value error first.
            if (!TYPE.equals(attribute.getName().getSimpleName()))
            {
                throw new IllegalArgumentException("Attribute with wrong name provided: '" +
                        attribute.getName().getSimpleName() + "'");
            }
        }
    }

    /**
     * Base for capabilities whose map holds nothing but the type attribute.
     */
    public static sealed abstract class SingletonTypedCapability extends TypedCapability
        permits ImplicitCapability, ClientCredentialsCapability, IntrospectionCapability,
                AssistedTokenCapability, TokenExchangeCapability, OAuthTokenExchangeCapability {

        /**
         * The only key a singleton capability map may contain.
         */
        private static final Set<String> SINGLETON_CAPABILITY_KEYS = Set.of(TYPE);

        public SingletonTypedCapability(CapabilityType type)
        {
            super(List.of(type.typeAttribute), type);
        }

        /**
         * Checks the type and keys of the given container, then returns the shared instance passed
         * in rather than wrapping the container. {type: IMPLICIT} and an empty map both give
         * Implicit's INSTANCE, an extra key is checked against this key set, and null gives null.
         */
        @Nullable
        protected static <C extends SingletonTypedCapability> C validateSingleton(@Nullable AttributeContainer<?> attributes,
                                                                                  C capability, String typeName)
        {
            if (attributes == null)
            {
                return null;
            }

            validateType(attributes, capability.type);
            AttributeValueHelper.ensureOnlyKeys(typeName, SINGLETON_CAPABILITY_KEYS, attributes.keys());
            return capability;
        }
    }

    /**
     * Authorization-code capability with optional proof-key settings and an optional
     * pushed-authorization-request flag.
     */
    public static final class CodeCapability extends TypedCapability
    {
        public static final String PROOF_KEY = "proof_key";
        public static final String REQUIRE_PUSHED_AUTHZ_REQ = "require_pushed_authorization_request";

        /**
         * Also used as the initial list capacity in the factory below.
         */
        private static final Set<String> KEYS = Set.of(TYPE, PROOF_KEY, REQUIRE_PUSHED_AUTHZ_REQ);

        @Nullable
        private final ProofKeyAttributes _proofKey;

        @Nullable
        private final Boolean _requirePushedAuthorizationRequest;

        private CodeCapability(Iterable<Attribute> attributes)
        {
            super(attributes, CapabilityType.Code);
            AttributeValueHelper.ensureOnlyKeys("CodeCapability", KEYS, keys());
            // Delegates parsing of the nested proof-key map to ProofKeyAttributes.of.
            _proofKey = ProofKeyAttributes.of(AttributeValueHelper.getMapAttributeValue(get(PROOF_KEY)));
            _requirePushedAuthorizationRequest = AttributeValueHelper.getBooleanValue(get(REQUIRE_PUSHED_AUTHZ_REQ));
        }

        @Nullable
        public static CodeCapability of(@Nullable Iterable<Attribute> attributes)
        {
            return of(attributes, CodeCapability.class, CodeCapability::new);
        }

        /**
         * Starts with the type attribute and appends each optional setting only when it is
         * non-null.
         */
        public static CodeCapability of(@Nullable ProofKeyAttributes proofKeyAttributes,
                                        @Nullable Boolean requirePushedAuthzReq)
        {
            var attributes = new ArrayList<Attribute>(KEYS.size());
            attributes.add(CapabilityType.Code.typeAttribute);

            if (proofKeyAttributes != null)
            {
                attributes.add(Attribute.of(PROOF_KEY, proofKeyAttributes));
            }

            if (requirePushedAuthzReq != null)
            {
                attributes.add(Attribute.of(REQUIRE_PUSHED_AUTHZ_REQ, requirePushedAuthzReq));
            }

            return new CodeCapability(attributes);
        }

        @Nullable
        public ProofKeyAttributes getProofKey()
        {
            return _proofKey;
        }

        @Nullable
        public Boolean requirePushedAuthorizationRequest()
        {
            return _requirePushedAuthorizationRequest;
        }

        /**
         * Rebuilds from the current proof key and the new flag. These are the only two settings,
         * so nothing else is dropped.
         */
        public CodeCapability withRequirePushedAuthorizationRequest(boolean value)
        {
            return of(getProofKey(), value);
        }

        /**
         * Fills unset flags with defaults. Given a proof key whose three flags are all null, the
         * result requires no proof key, allows S256 and disallows plain. A null PAR flag becomes
         * false.
         */
        public CodeCapability withDefaults()
        {
            @Nullable ProofKeyAttributes originalProofKey = getProofKey();
            ProofKeyAttributes updatedProofKey = originalProofKey;

            if (originalProofKey != null)
            {
                Boolean disallowChallengeMethodS256 = nonNullValueOrElse(
                        originalProofKey.disallowChallengeMethodS256(), () -> false);

                Boolean disallowChallengeMethodPlain = nonNullValueOrElse(
                        originalProofKey.disallowChallengeMethodPlain(), () -> true);

                Boolean requireProofKey = nonNullValueOrElse(originalProofKey.requireProofKey(), () -> false);

                // The argument order is require, S256, plain, which differs from the order of the
                // locals above.
                updatedProofKey = ProofKeyAttributes.of(requireProofKey, disallowChallengeMethodS256,
                        disallowChallengeMethodPlain);
            }

            @Nullable Boolean originalRequirePushedAuthRequest = requirePushedAuthorizationRequest();
            Boolean updatedRequirePushedAuthRequest = nonNullValueOrElse(originalRequirePushedAuthRequest, () -> false);

            // Returns this when nothing changed so that Builder.addUpdater's identity check sees
            // no change. The proof-key comparison relies on ProofKeyAttributes equality.
            if (Objects.equals(originalRequirePushedAuthRequest, updatedRequirePushedAuthRequest)
                    && Objects.equals(originalProofKey, updatedProofKey))
            {
                return this;
            }

            // When the original had no proof key, updatedProofKey is still null and the factory
            // leaves that key out.
            return of(updatedProofKey, updatedRequirePushedAuthRequest);
        }
    }

    /**
     * Password-grant capability with one optional credential manager id.
     */
    public static final class RopcCapability extends TypedCapability
    {
        public static final String CREDENTIAL_MANAGER_ID = "credential_manager_id";
        private static final Set<String> KEYS = Set.of(TypedCapability.TYPE, CREDENTIAL_MANAGER_ID);

        @Nullable
        private final String _credentialManagerId;

        private RopcCapability(Iterable<Attribute> attributes)
        {
            super(attributes, CapabilityType.Ropc);
            AttributeValueHelper.ensureOnlyKeys("ResourceOwnerPasswordCredentialsCapability", KEYS, keys());
            _credentialManagerId = AttributeValueHelper.getStringValue(get(CREDENTIAL_MANAGER_ID));
        }

        /**
         * A bare null literal argument would not compile, because this overload and of(Iterable)
         * both accept it; callers must cast.
         */
        public static RopcCapability of(@Nullable String credentialManagerId)
        {
            // Capacity 2 matches KEYS: the type plus the optional id.
            var attributes = new ArrayList<Attribute>(2);
            attributes.add(CapabilityType.Ropc.typeAttribute);

            if (credentialManagerId != null)
            {
                attributes.add(Attribute.of(CREDENTIAL_MANAGER_ID, credentialManagerId));
            }

            return new RopcCapability(attributes);
        }

        @Nullable
        public static RopcCapability of(@Nullable Iterable<Attribute> attributes)
        {
            return of(attributes, RopcCapability.class, RopcCapability::new);
        }

        @Nullable
        public String getCredentialManagerId()
        {
            return _credentialManagerId;
        }
    }

    /**
     * Assertion capability with one optional jwt settings entry. It implements
     * TypedMapAttributeValue so the outer withAll can merge into it.
     */
    public static final class AssertionCapability extends TypedCapability
            implements TypedMapAttributeValue<AssertionCapability>
    {
        /**
         * Used by withDefaults when the jwt settings leave allowReuse unset.
         */
        public static final Boolean DEFAULT_ALLOW_REUSE = false;
        public static final String JWT = "jwt";

        private static final Set<String> KEYS = Set.of(TYPE, JWT);

        private final JwtAssertionAttributes _jwt;

        private AssertionCapability(Iterable<Attribute> attributes)
        {
            super(attributes, CapabilityType.Assertion);
            AttributeValueHelper.ensureOnlyKeys("AssertionCapability", KEYS, keys());
            _jwt = JwtAssertionAttributes.of(AttributeValueHelper.getMapAttributeValue(get(JWT)));
        }

        public static AssertionCapability of(@Nullable JwtAssertionAttributes jwtAssertionAttributes)
        {
            // The type attribute goes first, and jwt is added only when given.
            var attributes = new ArrayList<Attribute>(KEYS.size());
            attributes.add(CapabilityType.Assertion.typeAttribute);

            if (jwtAssertionAttributes != null)
            {
                attributes.add(Attribute.of(JWT, jwtAssertionAttributes));
            }

            return new AssertionCapability(attributes);
        }

        @Nullable
        public static AssertionCapability of(@Nullable Iterable<Attribute> attributes)
        {
            return of(attributes, AssertionCapability.class, AssertionCapability::new);
        }

        /**
         * Merges the updates over the current entries. The converter supplies the current typed
         * jwt value for the "jwt" name only, and the result is parsed and validated again.
         */
        @Override
        public AssertionCapability withAll(Iterable<Attribute> attributes)
        {
            var result = new ArrayList<Attribute>(KEYS.size());
            TypedMapAttributeValue.merge(TypedMapAttributeValue.Merger.into(result).withCurrent(this).withUpdates(attributes)
                    .withTypeConverter(
                            name -> JWT.equals(name.getSimpleName()) ? Optional.ofNullable(_jwt) : Optional.empty()));

            return new AssertionCapability(result);
        }

        @Nullable
        public JwtAssertionAttributes getJwtAssertion()
        {
            return _jwt;
        }

        /**
         * Returns this when there are no jwt settings or allowReuse is already set, so
         * Builder.addUpdater sees no change.
         */
        public AssertionCapability withDefaults()
        {
            @Nullable JwtAssertionAttributes jwtAssertion = getJwtAssertion();

            if (jwtAssertion == null)
            {
                return this;
            }

            Boolean allowReuse = nonNullValueOrElse(jwtAssertion.getAllowReuse(), () -> DEFAULT_ALLOW_REUSE);

            // A reference comparison that works because nonNullValueOrElse returns the same object
            // for a non-null value. A null allowReuse becomes DEFAULT_ALLOW_REUSE (false),
            // compares unequal, and triggers the rebuild.
            if (allowReuse == jwtAssertion.getAllowReuse())
            {
                return this;
            }

            // Keeps the issuer and signing settings and replaces only allowReuse.
            jwtAssertion = JwtAssertionAttributes.of(jwtAssertion.getIssuer(), allowReuse, jwtAssertion.getJwtSigning());
            return of(jwtAssertion);
        }
    }

    /**
     * Backchannel authentication capability with an optional list of allowed authenticator names,
     * parsed as unique strings.
     */
    public static final class BackchannelCapability extends TypedCapability
    {
        public static final String AUTHENTICATORS = "allowed_backchannel_authenticators";
        private static final Set<String> KEYS = Set.of(TYPE, AUTHENTICATORS);

        @Nullable
        private final List<String> _authenticators;

        private BackchannelCapability(Iterable<Attribute> attributes)
        {
            super(attributes, CapabilityType.Backchannel);
            AttributeValueHelper.ensureOnlyKeys("BackchannelAuthenticationCapability", KEYS, keys());
            _authenticators = AttributeValueHelper.getListOfUniqueStringsValue(get(AUTHENTICATORS));
        }

        /**
         * Always writes the authenticators key: a null collection becomes a NullAttributeValue
         * entry rather than an absent key.
         */
        public static BackchannelCapability ofAuthenticators(@Nullable Collection<String> allowedAuthenticators)
        {
            return new BackchannelCapability(List.of(CapabilityType.Backchannel.typeAttribute,
                    Attribute.of(AUTHENTICATORS, allowedAuthenticators == null ? NullAttributeValue.getInstance() :
                            ListAttributeValue.of(allowedAuthenticators))));
        }

        @Nullable
        public static BackchannelCapability of(@Nullable Iterable<Attribute> attributes)
        {
            return of(attributes, BackchannelCapability.class, BackchannelCapability::new);
        }

        @Nullable
        public Collection<String> getAllowedAuthenticators()
        {
            return _authenticators;
        }

        /**
         * Always builds a new instance, even if the list was already set. Builder.addUpdater's
         * identity check therefore always adds an updater for a present backchannel capability,
         * and a null list becomes an empty one.
         */
        public BackchannelCapability withDefaults()
        {
            Collection<String> allowedAuthenticators = nonNullValueOrElse(getAllowedAuthenticators(), List::of);
            return ofAuthenticators(allowedAuthenticators);
        }
    }

    /**
     * HAAPI capability with optional client attestation settings and two optional boolean flags.
     */
    public static final class HaapiCapability extends TypedCapability implements TypedMapAttributeValue<HaapiCapability>
    {
        public static final String USE_LEGACY_DPOP = "use_legacy_dpop";
        public static final String CLIENT_ATTESTATION = "client_attestation";
        public static final String ISSUE_TOKEN_BOUND_AUTHORIZATION_CODE = "issue_token_bound_authorization_code";

        private static final Set<String> KEYS = Set.of(TYPE, USE_LEGACY_DPOP, CLIENT_ATTESTATION,
                ISSUE_TOKEN_BOUND_AUTHORIZATION_CODE);

        @Nullable
        private final Boolean _useLegacyDpop;

        @Nullable
        private final Boolean _issueTokenBoundAuthorizationCode;

        @Nullable
        private final ClientAttestationAttributes _attestation;

        private HaapiCapability(Iterable<Attribute> attributes)
        {
            super(attributes, CapabilityType.Haapi);
            AttributeValueHelper.ensureOnlyKeys("HaapiCapability", KEYS, keys());
            _useLegacyDpop = AttributeValueHelper.getBooleanValue(get(USE_LEGACY_DPOP));
            _attestation = ClientAttestationAttributes.of(AttributeValueHelper.getMapAttributeValue(get(CLIENT_ATTESTATION)));
            _issueTokenBoundAuthorizationCode = AttributeValueHelper.getBooleanValue(get(ISSUE_TOKEN_BOUND_AUTHORIZATION_CODE));
        }

        /**
         * The parameters are attestation, legacy DPoP and token-bound code, but the attributes are
         * appended in a different order. The order of keys in the map does not depend on argument
         * order.
         */
        public static HaapiCapability of(@Nullable ClientAttestationAttributes clientAttestationAttributes,
                @Nullable Boolean useLegacyDpop, @Nullable Boolean issueTokenBoundAuthorizationCode)
        {
            var attributes = new ArrayList<Attribute>(KEYS.size());
            attributes.add(CapabilityType.Haapi.typeAttribute);

            if (useLegacyDpop != null)
            {
                attributes.add(Attribute.of(USE_LEGACY_DPOP, useLegacyDpop));
            }

            if (clientAttestationAttributes != null)
            {
                attributes.add(Attribute.of(CLIENT_ATTESTATION, clientAttestationAttributes));
            }

            if (issueTokenBoundAuthorizationCode != null)
            {
                attributes.add(Attribute.of(ISSUE_TOKEN_BOUND_AUTHORIZATION_CODE, issueTokenBoundAuthorizationCode));
            }

            return new HaapiCapability(attributes);
        }

        public static HaapiCapability of(@Nullable Iterable<Attribute> attributes)
        {
            return of(attributes, HaapiCapability.class, HaapiCapability::new);
        }

        /**
         * Merges the updates over the current entries. The converter supplies the current typed
         * attestation value for "client_attestation" only, and the result is validated again.
         */
        @Override
        public HaapiCapability withAll(Iterable<Attribute> attributes)
        {
            var result = new ArrayList<Attribute>(KEYS.size());
            TypedMapAttributeValue.merge(TypedMapAttributeValue.Merger.into(result).withCurrent(this).withUpdates(attributes)
                    .withTypeConverter(name -> CLIENT_ATTESTATION.equals(name.getSimpleName())
                            ? Optional.ofNullable(_attestation) : Optional.empty()));

            return new HaapiCapability(result);
        }

        @Nullable
        public Boolean useLegacyDpop()
        {
            return _useLegacyDpop;
        }

        @Nullable
        public ClientAttestationAttributes getAttestation()
        {
            return _attestation;
        }

        @Nullable
        public Boolean issueTokenBoundAuthorizationCode()
        {
            return _issueTokenBoundAuthorizationCode;
        }

        /**
         * A missing attestation is replaced by a disabled one before platform defaults are
         * applied. Unset flags become false.
         */
        public HaapiCapability withDefaults()
        {
            var originalAttestation = getAttestation();
            var updatedAttestation = withDefaults(
                    nonNullValueOrElse(originalAttestation, ClientAttestationAttributes::ofDisabled));

            // Returns this only when all four keys are present and the attestation object is
            // unchanged. For {type, use_legacy_dpop: true} the keys are incomplete, so the result
            // gets a disabled attestation, legacy DPoP true and token-bound code false.
            if (KEYS.stream().allMatch(this::contains) && originalAttestation == updatedAttestation)
            {
                return this;
            }

            return of(updatedAttestation, nonNullValueOrElse(useLegacyDpop(), () -> false),
                    nonNullValueOrElse(issueTokenBoundAuthorizationCode(), () -> false));
        }

        /**
         * For WEB, ANDROID and IOS, adds disable_validation=false when absent and otherwise
         * returns the same object; DISABLE passes through. Since this switch expression has no
         * default, a new attestation type will not compile until it is handled here.
         */
        private static ClientAttestationAttributes withDefaults(ClientAttestationAttributes attestation)
        {
            return switch (attestation.getAttestationType())
            {
                case WEB, ANDROID, IOS -> attestation.get("disable_validation") == null
                        ? attestation.withAll(
                                List.of(Attribute.of("disable_validation", false)))
                        : attestation;
                case DISABLE -> attestation;
            };
        }
    }

    public static final class ImplicitCapability extends SingletonTypedCapability
    {
        /**
         * The shared instance whose map holds only the Implicit type attribute; of() returns it
         * for every valid container.
         */
        public static final ImplicitCapability INSTANCE = new ImplicitCapability();

        private ImplicitCapability()
        {
            super(CapabilityType.Implicit);
        }

        /**
         * Returns null for a null container and INSTANCE otherwise, after the type and key checks.
         */
        @Nullable
        public static ImplicitCapability of(@Nullable AttributeContainer<?> attributes)
        {
            return validateSingleton(attributes, INSTANCE, "ImplicitCapability");
        }
    }

    public static final class ClientCredentialsCapability extends SingletonTypedCapability
    {
        /**
         * Shared instance returned by of() for any valid client-credentials map.
         */
        public static final ClientCredentialsCapability INSTANCE = new ClientCredentialsCapability();

        private ClientCredentialsCapability()
        {
            super(CapabilityType.ClientCredentials);
        }

        @Nullable
        public static ClientCredentialsCapability of(@Nullable AttributeContainer<?> attributes)
        {
            return validateSingleton(attributes, INSTANCE, "ClientCredentialsCapability");
        }
    }

    public static final class IntrospectionCapability extends SingletonTypedCapability
    {
        /**
         * Shared instance returned by of() for any valid introspection map.
         */
        public static final IntrospectionCapability INSTANCE = new IntrospectionCapability();

        private IntrospectionCapability()
        {
            super(CapabilityType.Introspection);
        }

        @Nullable
        public static IntrospectionCapability of(@Nullable AttributeContainer<?> attributes)
        {
            return validateSingleton(attributes, INSTANCE, "IntrospectionCapability");
        }
    }

    public static final class AssistedTokenCapability extends SingletonTypedCapability
    {
        /**
         * Shared instance returned by of() for any valid assisted-token map.
         */
        public static final AssistedTokenCapability INSTANCE = new AssistedTokenCapability();

        private AssistedTokenCapability()
        {
            super(CapabilityType.AssistedToken);
        }

        @Nullable
        public static AssistedTokenCapability of(@Nullable AttributeContainer<?> attributes)
        {
            return validateSingleton(attributes, INSTANCE, "AssistedTokenCapability");
        }
    }

    public static final class TokenExchangeCapability extends SingletonTypedCapability
    {
        /**
         * Shared instance returned by of() for any valid token-exchange map.
         */
        public static final TokenExchangeCapability INSTANCE = new TokenExchangeCapability();

        private TokenExchangeCapability()
        {
            super(CapabilityType.TokenExchange);
        }

        @Nullable
        public static TokenExchangeCapability of(@Nullable AttributeContainer<?> attributes)
        {
            return validateSingleton(attributes, INSTANCE, "TokenExchangeCapability");
        }
    }

    public static final class OAuthTokenExchangeCapability extends SingletonTypedCapability
    {
        /**
         * Shared instance returned by of() for any valid OAuth token-exchange map.
         */
        public static final OAuthTokenExchangeCapability INSTANCE = new OAuthTokenExchangeCapability();

        private OAuthTokenExchangeCapability()
        {
            super(CapabilityType.OAuthTokenExchange);
        }

        @Nullable
        public static OAuthTokenExchangeCapability of(@Nullable AttributeContainer<?> attributes)
        {
            return validateSingleton(attributes, INSTANCE, "OAuthTokenExchangeCapability");
        }
    }

    /**
     * Mutable staging map from capability path to value. Nothing is validated until build() passes
     * the map through the outer constructor.
     */
    public static final class Builder
    {
        private final Map<String, Object> _map = new HashMap<>(13);

        public Builder(@Nullable ClientCapabilitiesAttributes attributes)
        {
            if (attributes != null)
            {
                // Seeds the builder with the existing entries, so any setter called afterwards
                // replaces just that one path.
                _map.putAll(attributes.asMap());
            }
        }

        public Builder()
        {
            this(null);
        }

        /**
         * A null argument stores a null mapping for the path rather than removing it. The other
         * setters work the same way.
         */
        public Builder withCodeCapability(CodeCapability codeCapability)
        {
            _map.put(CapabilityType.Code.path, codeCapability);
            return this;
        }

        public Builder withImplicitCapability(ImplicitCapability implicitCapability)
        {
            _map.put(CapabilityType.Implicit.path, implicitCapability);
            return this;
        }

        public Builder withRopcCapability(RopcCapability ropcCapability)
        {
            _map.put(CapabilityType.Ropc.path, ropcCapability);
            return this;
        }

        public Builder withAssertionCapability(AssertionCapability assertionCapability)
        {
            _map.put(CapabilityType.Assertion.path, assertionCapability);
            return this;
        }

        public Builder withAssistedTokenCapability(AssistedTokenCapability assistedTokenCapability)
        {
            _map.put(CapabilityType.AssistedToken.path, assistedTokenCapability);
            return this;
        }

        public Builder withBackchannelCapability(BackchannelCapability backchannelCapability)
        {
            _map.put(CapabilityType.Backchannel.path, backchannelCapability);
            return this;
        }

        public Builder withClientCredentialsCapability(ClientCredentialsCapability clientCredentialsCapability)
        {
            _map.put(CapabilityType.ClientCredentials.path, clientCredentialsCapability);
            return this;
        }

        public Builder withIntrospectionCapability(IntrospectionCapability introspectionCapability)
        {
            _map.put(CapabilityType.Introspection.path, introspectionCapability);
            return this;
        }

        public Builder withTokenExchangeCapability(TokenExchangeCapability tokenExchangeCapability)
        {
            _map.put(CapabilityType.TokenExchange.path, tokenExchangeCapability);
            return this;
        }

        public Builder withOAuthTokenExchangeCapability(OAuthTokenExchangeCapability tokenExchangeCapability)
        {
            _map.put(CapabilityType.OAuthTokenExchange.path, tokenExchangeCapability);
            return this;
        }

        public Builder withHaapiCapability(HaapiCapability haapiCapability)
        {
            _map.put(CapabilityType.Haapi.path, haapiCapability);
            return this;
        }

        /**
         * Puts a null mapping for each capability path that has no key yet. Paths already set,
         * including ones set to null, are left as they are.
         */
        public Builder withOthersNull() {
            for (var value : CapabilityType.values())
            {
                if (!_map.containsKey(value.path))
                {
                    with(value, null);
                }
            }
            return this;
        }

        /**
         * Accepts any map value, not just the typed classes, so addTypeFields can put a raw map
         * with its type attribute added.
         */
        private void with(CapabilityType type, @Nullable MapAttributeValue value)
        {
            _map.put(type.path, value);
        }

        /**
         * Returns empty when no capability needed changes, and otherwise returns a rebuilt copy.
         * Updaters run in list order, so for the same path a later updater replaces an earlier
         * one.
         */
        public static Optional<ClientCapabilitiesAttributes> withDefaults(ClientCapabilitiesAttributes capabilities,
                                                                          boolean addOutputDefaults)
        {
            @Nullable
            List<Consumer<Builder>> updaters = null;
            // Type fields are only filled in on request, because stored data may omit them and
            // still load. They are added first, so that a capability given defaults below replaces
            // its map with the typed default, instead of the map with only its type added.
            if (addOutputDefaults)
            {
                updaters = addTypeFields(updaters, capabilities);
            }
            // Each call returns the list it was given, or a newly created one when this capability
            // needs an update.
            updaters = addUpdater(updaters, capabilities::getHaapiCapability,
                    HaapiCapability::withDefaults, attributes -> builder -> builder.withHaapiCapability(attributes));
            updaters = addUpdater(updaters, capabilities::getCodeCapability,
                    CodeCapability::withDefaults, attributes -> builder -> builder.withCodeCapability(attributes));
            updaters = addUpdater(updaters, capabilities::getAssertionCapability,
                    AssertionCapability::withDefaults, attributes -> builder -> builder.withAssertionCapability(attributes));
            updaters = addUpdater(updaters, capabilities::getBackchannelCapability,
                    BackchannelCapability::withDefaults, attributes -> builder -> builder.withBackchannelCapability(attributes));

            if (updaters == null || updaters.isEmpty())
            {
                return Optional.empty();
            }

            // Starting from the original entries keeps every capability that no updater touches.
            var builder = new ClientCapabilitiesAttributes.Builder(capabilities);
            updaters.forEach(it -> it.accept(builder));

            // build() runs the full constructor validation on the updated map.
            return Optional.of(builder.build());
        }

        /**
         * Skips a capability that is absent or whose defaulted value is the same object. Otherwise
         * it appends a consumer that stores the defaulted value, creating the list only when the
         * first updater is added.
         */
        private static <T> List<Consumer<Builder>> addUpdater(
                @Nullable List<Consumer<Builder>> updaters,
                Supplier<T> getAttribute,
                Function<T, T> withDefaults,
                Function<T, Consumer<Builder>> updater)
        {
            @Nullable T attributes = getAttribute.get();
            if (attributes == null)
            {
                return updaters;
            }

            T updatedAttributes = withDefaults.apply(attributes);
            // An identity check: a defaulted value that is equal but newly built still counts as a
            // change.
            if (updatedAttributes == attributes)
            {
                return updaters;
            }

            List<Consumer<Builder>> nonNullUpdaters = updaters != null ? updaters : new LinkedList<>();
            nonNullUpdaters.add(updater.apply(updatedAttributes));
            return nonNullUpdaters;
        }

        // Adds the missing type field to each capability that was stored without one
        @Nullable
        private static List<Consumer<Builder>> addTypeFields
                (@Nullable List<Consumer<Builder>> updaters, ClientCapabilitiesAttributes capabilities)
        {
            // Iterates the raw entries rather than the typed fields, because the type attribute is
            // visible only on the stored map.
            List<Consumer<Builder>> result = updaters;

            for (Attribute capability : capabilities)
            {
                var attributeValue = capability.getAttributeValue();
                // Only map-valued entries are inspected; entries of any other value kind are
                // skipped.
                if (attributeValue instanceof MapAttributeValue mapAttributeValue)
                {
                    var typeAttribute = mapAttributeValue.get(TypedCapability.TYPE);

                    if (typeAttribute == null)
                    {
                        if (result == null)
                        {
                            result = new ArrayList<>(8);
                        }

                        // The name has already passed the constructor's key check against the
                        // paths, so a matching constant exists.
                        var capabilityType = CapabilityType.ofPath(capability.getName().getSimpleName());
                        // The consumer stores the captured map with a "type" attribute added,
                        // holding the enum's type string, for example "CODE" under "code".
                        result.add(builder -> builder.with(capabilityType, mapAttributeValue.with(
                                Attribute.of(TypedCapability.TYPE, capabilityType.type))));
                    }
                }
            }

            return result;
        }

        /**
         * Wraps the staging map and runs the outer constructor, so an invalid or unknown entry
         * fails here and not when it was set.
         */
        public ClientCapabilitiesAttributes build()
        {
            return new ClientCapabilitiesAttributes(MapAttributeValue.of(_map));
        }
    }
}
