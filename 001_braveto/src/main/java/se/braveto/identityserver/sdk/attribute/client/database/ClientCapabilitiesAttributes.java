/*
 * Models a client's capability settings as an immutable map of attribute values, keyed by the
 * paths in CapabilityType, with one nested typed class per capability. Each constructor lets
 * MapAttributeValue store the attributes first, then checks keys and the 'type' attribute, and
 * finally parses sub-values into final fields, so an instance is checked whether it comes from raw
 * attributes, from a typed of factory or from Builder.build. Capabilities that carry nothing but
 * their type share one INSTANCE each. Builder copies an existing map, replaces capabilities by
 * path and rebuilds, and Builder.withDefaults drives the per-capability withDefaults methods to
 * fill unset flags.
 */
package se.braveto.identityserver.sdk.attribute.client.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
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
 * Attributes representing client capabilities, such as supported OAuth flows.
 */
public final class ClientCapabilitiesAttributes extends MapAttributeValue
        implements TypedMapAttributeValue<ClientCapabilitiesAttributes>
{
    /**
     * Passed to ensureOnlyKeys as the name of this map type.
     */
    private final static String TYPE_NAME = "Capabilities";
    /**
     * The ten capability paths, one per CapabilityType constant, that may appear as top-level
     * keys; because the set is derived from the enum, adding a constant also admits its path.
     */
    private static final Set<String> KEYS = Arrays.stream(CapabilityType.values())
            .map(cap -> cap.path)
            .collect(Collectors.toSet());

    private final @Nullable CodeCapability _code;
    private final @Nullable ImplicitCapability _implicit;
    private final @Nullable RopcCapability _ropc;
    private final @Nullable AssertionCapability _assertion;
    private final @Nullable AssistedTokenCapability _assistedToken;
    private final @Nullable BackchannelCapability _backchannel;
    private final @Nullable ClientCredentialsCapability _clientCredentials;
    private final @Nullable IntrospectionCapability _introspection;
    private final @Nullable TokenExchangeCapability _tokenExchange;
    private final @Nullable HaapiCapability _haapi;

    /**
     * Binds each capability to its map key (path) and to the value its 'type' attribute must
     * carry; validateType compares against type, and path is the key used by the constructor, the
     * factories and Builder.
     */
    public enum CapabilityType
    {
        Code("code", "CODE"),
        Implicit("implicit", "IMPLICIT"),
        /**
         * Key and type value differ here: key 'resource_owner_password', type 'ROPC'.
         */
        Ropc("resource_owner_password", "ROPC"),
        Assertion("assertion", "ASSERTION"),
        AssistedToken("assisted_token", "ASSISTED_TOKEN"),
        Backchannel("backchannel", "BACKCHANNEL_AUTHENTICATION"),
        ClientCredentials("client_credentials", "CLIENT_CREDENTIALS"),
        Introspection("introspection", "INTROSPECTION"),
        TokenExchange("token_exchange", "TOKEN_EXCHANGE"),
        Haapi("haapi", "HAAPI");

        final String path;
        final String type;
        /**
         * Built once per constant so factories can add the same 'type' attribute without
         * recreating it; SingletonTypedCapability uses it as its only attribute.
         */
        final Attribute typeAttribute;
        /**
         * For Code this gives "Capability 'code'".
         */
        final String description;

        CapabilityType(String path, String type)
        {
            this.path = path;
            this.type = type;
            this.typeAttribute = Attribute.of("type", type);
            this.description = "Capability '" + path + "'";
        }

        public String getPath()
        {
            return path;
        }
    }

    /**
     * Private: the of factories, withAll and Builder.build all end here. super must run first
     * because keys() and get read the attributes it stores.
     */
    private ClientCapabilitiesAttributes(Iterable<Attribute> attributes)
    {
        super(attributes);

        // The key check comes before any parsing, so keys outside the ten paths reach
        // ensureOnlyKeys before any nested capability is built.
        AttributeValueHelper.ensureOnlyKeys(TYPE_NAME, KEYS, keys());

        // Each entry is read as a map value and handed to its capability's of factory, which
        // builds and validates the nested type; the singleton factories return their shared
        // INSTANCE after checking.
        _code = CodeCapability.of(AttributeValueHelper.getMapAttributeValue(get(CapabilityType.Code.path)));
        _implicit = ImplicitCapability.of(AttributeValueHelper.getMapAttributeValue(get(CapabilityType.Implicit.path)));
        _ropc = RopcCapability.of(AttributeValueHelper.getMapAttributeValue(get(CapabilityType.Ropc.path)));
        _assertion = AssertionCapability.of(AttributeValueHelper.getMapAttributeValue(get(CapabilityType.Assertion.path)));
        _assistedToken = AssistedTokenCapability.of(AttributeValueHelper.getMapAttributeValue(get(CapabilityType.AssistedToken.path)));
        _backchannel = BackchannelCapability.of(AttributeValueHelper.getMapAttributeValue(get(CapabilityType.Backchannel.path)));
        _clientCredentials =
                ClientCredentialsCapability.of(AttributeValueHelper.getMapAttributeValue(get(CapabilityType.ClientCredentials.path)));
        _introspection = IntrospectionCapability.of(AttributeValueHelper.getMapAttributeValue(get(CapabilityType.Introspection.path)));
        _tokenExchange = TokenExchangeCapability.of(AttributeValueHelper.getMapAttributeValue(get(CapabilityType.TokenExchange.path)));
        _haapi = HaapiCapability.of(AttributeValueHelper.getMapAttributeValue(get(CapabilityType.Haapi.path)));
    }

    /**
     * Builds the map from typed capabilities; each null argument leaves its path out, and the list
     * follows enum order. E.g. passing only a code and a haapi capability yields a two-entry list.
     */
    public static ClientCapabilitiesAttributes of(
            @Nullable CodeCapability codeCapability,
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
        var attributes = new ArrayList<Attribute>();
        if (codeCapability != null){
            attributes.add(Attribute.of(CapabilityType.Code.path, codeCapability));
        }
        if (implicitCapability != null) {
            attributes.add(Attribute.of(CapabilityType.Implicit.path, implicitCapability));
        }
        if (ropcCapability != null) {
            attributes.add(Attribute.of(CapabilityType.Ropc.path, ropcCapability));
        }
        if (assertionCapability != null) {
            attributes.add(Attribute.of(CapabilityType.Assertion.path, assertionCapability));
        }
        if (assistedTokenCapability != null) {
            attributes.add(Attribute.of(CapabilityType.AssistedToken.path, assistedTokenCapability));
        }
        if (backchannelCapability != null) {
            attributes.add(Attribute.of(CapabilityType.Backchannel.path, backchannelCapability));
        }
        if (clientCredentialsCapability != null) {
            attributes.add(Attribute.of(CapabilityType.ClientCredentials.path, clientCredentialsCapability));
        }
        if (introspectionCapability != null) {
            attributes.add(Attribute.of(CapabilityType.Introspection.path, introspectionCapability));
        }
        if (tokenExchangeCapability != null) {
            attributes.add(Attribute.of(CapabilityType.TokenExchange.path, tokenExchangeCapability));
        }
        if (haapiCapability != null) {
            attributes.add(Attribute.of(CapabilityType.Haapi.path, haapiCapability));
        }

        // The list still passes through the private constructor, so the same key and type checks
        // apply as for raw input.
        return new ClientCapabilitiesAttributes(attributes);
    }

    /**
     * Raw-attribute entry point; the three-argument of receives the class and this private
     * constructor as factory.
     */
    public static ClientCapabilitiesAttributes of(Iterable<Attribute> attributes)
    {
        return of(attributes, ClientCapabilitiesAttributes.class, ClientCapabilitiesAttributes::new);
    }

    /**
     * Merges updates into the current attributes through TypedMapAttributeValue.merge, collecting
     * output in result, then builds a fresh instance so the merged map is validated again.
     */
    @Override
    public ClientCapabilitiesAttributes withAll(Iterable<Attribute> attributes)
    {
        var result = new ArrayList<Attribute>();
        TypedMapAttributeValue.merge(Merger.into(result)
                .withCurrent(this)
                .withUpdates(attributes)
                .withTypeConverter(name -> {
                    if (CapabilityType.Assertion.path.equals(name.getSimpleName())) {
                        // Optional.ofNullable turns an absent assertion capability into an empty
                        // Optional rather than a null.
                        return Optional.ofNullable(_assertion);
                    }

                    if (CapabilityType.Haapi.path.equals(name.getSimpleName())) {
                        return Optional.ofNullable(_haapi);
                    }

                    return Optional.empty();
                }));

        return new ClientCapabilitiesAttributes(result);
    }

    public @Nullable CodeCapability getCodeCapability()
    {
        return _code;
    }

    public @Nullable ImplicitCapability getImplicitCapability() {
        return _implicit;
    }

    public @Nullable RopcCapability getRopcCapability()
    {
        return _ropc;
    }

    public @Nullable AssertionCapability getAssertionCapability()
    {
        return _assertion;
    }

    public @Nullable AssistedTokenCapability getAssistedTokenCapability() {
        return _assistedToken;
    }

    public @Nullable BackchannelCapability getBackchannelCapability() {
        return _backchannel;
    }

    public @Nullable ClientCredentialsCapability getClientCredentialsCapability() {
        return _clientCredentials;
    }

    public @Nullable IntrospectionCapability getIntrospectionCapability() {
        return _introspection;
    }

    public @Nullable TokenExchangeCapability getTokenExchangeCapability() {
        return _tokenExchange;
    }

    public @Nullable HaapiCapability getHaapiCapability() {
        return _haapi;
    }

    /**
     * Returns maybeValue unless it is null; only then is the supplier called, so defaults are
     * built lazily. E.g. (null, () -> false) gives false, while (true, ...) gives true without
     * calling the supplier.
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
     * Base for every capability: stores the attributes, requires 'type' to carry expectedType.type
     * and records that type. The sealed list admits five concrete classes with extra keys plus the
     * singleton base.
     */
    public static abstract sealed class TypedCapability extends MapAttributeValue
        permits CodeCapability, SingletonTypedCapability, RopcCapability, AssertionCapability, BackchannelCapability, HaapiCapability
    {
        public static final String TYPE = "type";
        protected final CapabilityType type;

        /**
         * Validation runs on this after super has stored the attributes, so it inspects the map
         * being built; type is assigned only once the check passes.
         */
        protected TypedCapability(Iterable<Attribute> attributes, CapabilityType expectedType)
        {
            super(attributes);
            validateType(this, expectedType);
            type = expectedType;
        }

        public CapabilityType getType() {
            return type;
        }

        /**
         * Looks up the 'type' entry in the container and delegates to the attribute overload.
         */
        protected static void validateType(AttributeContainer<?> attributes, CapabilityType expectedType)
        {
            validateType(attributes.get(TYPE), expectedType);
        }

        /**
         * Two checks in order: the string value must equal expectedType.type, else
         * AttributeValueException naming the path, required type and received value; then the
         * attribute's simple name must be 'type', else IllegalArgumentException. E.g. a code
         * capability with type 'IMPLICIT' fails with "Capability 'code' must have type 'CODE',
         * invalid value: 'IMPLICIT'".
         */
        protected static void validateType(@Nullable Attribute attribute, CapabilityType expectedType)
        {
            var stringValue = AttributeValueHelper.getStringValue(attribute);
            if (!expectedType.type.equals(stringValue))
            {
                throw new AttributeValueException(TYPE, "Capability '" + expectedType.path + "' must have type '"
                        + expectedType.type + "', invalid value: '" + stringValue + "'");
            }
            // This overload accepts any attribute, so its name is checked separately, after the
            // value has matched.
            if (!TYPE.equals(attribute.getName().getSimpleName()))
            {
                throw new IllegalArgumentException("Attribute with wrong name provided: '" + attribute.getName()
                        .getSimpleName() + "'");
            }
        }
    }

    /**
     * Base for capabilities whose map holds only the 'type' key; each subclass exposes one shared
     * INSTANCE and its of returns that instance instead of building from the input.
     */
    public static abstract sealed class SingletonTypedCapability extends TypedCapability
        permits ImplicitCapability, AssistedTokenCapability, ClientCredentialsCapability, IntrospectionCapability, TokenExchangeCapability
    {
        /**
         * The only key a singleton capability may carry.
         */
        private static final Set<String> SINGLETON_CAPABILITY_KEYS = Set.of(TYPE);

        /**
         * The single attribute is the constant's precomputed typeAttribute, so the TypedCapability
         * check always sees a matching type.
         */
        public SingletonTypedCapability(CapabilityType type) {
            super(List.of(type.typeAttribute), type);
        }

        /**
         * Returns null for a null container; otherwise validates the incoming attributes and
         * returns the given shared instance, so the input map itself is not kept. E.g. {type:
         * 'IMPLICIT'} yields ImplicitCapability.INSTANCE, while {type: 'IMPLICIT', x: 1} passes x
         * to ensureOnlyKeys outside the allowed set.
         */
        protected static @Nullable <C extends SingletonTypedCapability> C validateSingleton(@Nullable AttributeContainer<?> attributes, C capability,
                                                                                            String typeName)
        {
            if (attributes == null) {
                return null;
            }

            // Type is checked before keys, so a wrong type is reported even when extra keys are
            // present too.
            validateType(attributes, capability.type);
            AttributeValueHelper.ensureOnlyKeys(typeName, SINGLETON_CAPABILITY_KEYS, attributes.keys());
            return capability;
        }
    }

    /**
     * Capability for the code flow. The optional proof key config specifies whether to require PKCE for the client
     * and to enable/disable S256 and plain challenge methods.
     */
    public final static class CodeCapability extends TypedCapability
    {
        public static final String PROOF_KEY = "proof_key";
        public static final String REQUIRE_PUSHED_AUTHZ_REQ = "require_pushed_authorization_request";

        /**
         * Three allowed keys; the size also serves as the list capacity in of.
         */
        private final static Set<String> KEYS = Set.of(TYPE, PROOF_KEY, REQUIRE_PUSHED_AUTHZ_REQ);
        private final @Nullable ProofKeyAttributes _proofKey;
        private final @Nullable Boolean _requirePushedAuthorizationRequest;

        private CodeCapability(Iterable<Attribute> attributes)
        {
            super(attributes, CapabilityType.Code);

            // The key check names this type by the class simple name, 'CodeCapability'.
            AttributeValueHelper.ensureOnlyKeys(CodeCapability.class.getSimpleName(), KEYS, keys());

            // proof_key is parsed into ProofKeyAttributes and the pushed-authorization flag into a
            // Boolean; the fields are @Nullable since either key may be absent.
            _proofKey = ProofKeyAttributes.of(AttributeValueHelper.getMapAttributeValue(get(PROOF_KEY)));
            _requirePushedAuthorizationRequest = AttributeValueHelper.getBooleanValue(get(REQUIRE_PUSHED_AUTHZ_REQ));
        }

        public static @Nullable CodeCapability of(@Nullable Iterable<Attribute> attributes)
        {
            return of(attributes, CodeCapability.class, CodeCapability::new);
        }

        /**
         * Always adds the CODE type attribute first; each null argument leaves its key out of the
         * map.
         */
        public static CodeCapability of(@Nullable ProofKeyAttributes proofKeyAttributes, @Nullable Boolean requirePushedAuthzReq)
        {
            var attributes = new ArrayList<Attribute>(KEYS.size());
            attributes.add(CapabilityType.Code.typeAttribute);
            if (proofKeyAttributes != null) {
                attributes.add(Attribute.of(PROOF_KEY, proofKeyAttributes));
            }

            if (requirePushedAuthzReq != null) {
                attributes.add(Attribute.of(REQUIRE_PUSHED_AUTHZ_REQ, requirePushedAuthzReq));
            }
            return new CodeCapability(attributes);
        }

        public @Nullable ProofKeyAttributes getProofKey()
        {
            return _proofKey;
        }

        public @Nullable Boolean requirePushedAuthorizationRequest() {
            return _requirePushedAuthorizationRequest;
        }

        /**
         * Keeps the current proof key and replaces only the flag; the result is a new instance.
         */
        public CodeCapability withRequirePushedAuthorizationRequest(boolean value) {
            return of(getProofKey(), value);
        }

        /**
         * Fills unset fields: inside an existing proof key, null S256 and plain disallow flags
         * become false while requireProofKey is copied as is; a null pushed-authorization flag
         * becomes false. A missing proof key stays missing. E.g. proof key (true, null, true) with
         * flag null gives (true, false, true) and flag false. A new instance is returned every
         * time, even when nothing was null.
         */
        public CodeCapability withDefaults()
        {
            var proofKey = getProofKey();
            if (proofKey != null)
            {
                // getProofKey() returns the same field as proofKey, so these reads see the
                // non-null value just checked.
                var disallowChallengeMethodS256 = nonNullValueOrElse(getProofKey().disallowChallengeMethodS256(), () -> Boolean.FALSE);
                var disallowChallengeMethodPlain = nonNullValueOrElse(getProofKey().disallowChallengeMethodPlain(), () -> Boolean.FALSE);

                proofKey = ProofKeyAttributes.of(getProofKey().requireProofKey(), disallowChallengeMethodS256, disallowChallengeMethodPlain);
            }

            return of(proofKey, nonNullValueOrElse(requirePushedAuthorizationRequest(), () -> false));
        }
    }

    /**
     * Resource owner password capability with an optional credential manager id.
     */
    public final static class RopcCapability extends TypedCapability
    {
        public static final String CREDENTIAL_MANAGER_ID = "credential_manager_id";

        private final static Set<String> KEYS = Set.of(TYPE, CREDENTIAL_MANAGER_ID);
        private final @Nullable String _credentialManagerId;

        private RopcCapability(Iterable<Attribute> attributes)
        {
            super(attributes, CapabilityType.Ropc);
            // The key check names this type 'ResourceOwnerPasswordCredentialsCapability' rather
            // than the class name.
            AttributeValueHelper.ensureOnlyKeys("ResourceOwnerPasswordCredentialsCapability", KEYS, keys());
            _credentialManagerId = AttributeValueHelper.getStringValue(get(CREDENTIAL_MANAGER_ID));
        }

        /**
         * Capacity 2 matches the two allowed keys; a null id leaves its key out.
         */
        public static RopcCapability of(@Nullable String credentialManagerId)
        {
            var attributes = new ArrayList<Attribute>(2);
            attributes.add(CapabilityType.Ropc.typeAttribute);
            if (credentialManagerId != null)
            {
                attributes.add(Attribute.of(CREDENTIAL_MANAGER_ID, credentialManagerId));
            }
            return new RopcCapability(attributes);
        }

        public static @Nullable RopcCapability of(@Nullable Iterable<Attribute> attributes)
        {
            return of(attributes, RopcCapability.class, RopcCapability::new);
        }

        public @Nullable String getCredentialManagerId()
        {
            return _credentialManagerId;
        }
    }

    /**
     * Assertion capability with an optional JWT settings map; it implements TypedMapAttributeValue
     * so updates can be merged into it through withAll.
     */
    public final static class AssertionCapability extends TypedCapability
            implements TypedMapAttributeValue<AssertionCapability>
    {
        public static final String JWT = "jwt";

        private final static Set<String> KEYS = Set.of(TYPE, JWT);

        private final JwtAssertionAttributes _jwt;

        private AssertionCapability(Iterable<Attribute> attributes)
        {
            super(attributes, CapabilityType.Assertion);

            AttributeValueHelper.ensureOnlyKeys("AssertionCapability", KEYS, keys());
            // The 'jwt' entry is read as a nested map and parsed by JwtAssertionAttributes.of.
            _jwt = JwtAssertionAttributes.of(AttributeValueHelper.getMapAttributeValue(get(JWT)));
        }

        public static AssertionCapability of(@Nullable JwtAssertionAttributes jwtAssertionAttributes)
        {
            var attributes = new ArrayList<Attribute>(KEYS.size());

            attributes.add(CapabilityType.Assertion.typeAttribute);

            if (jwtAssertionAttributes != null)
            {
                attributes.add(Attribute.of(JWT, jwtAssertionAttributes));
            }

            return new AssertionCapability(attributes);
        }

        public static @Nullable AssertionCapability of(@Nullable Iterable<Attribute> attributes)
        {
            return of(attributes, AssertionCapability.class, AssertionCapability::new);
        }

        /**
         * Same merge pattern as the outer withAll, with the converter supplying the typed JWT
         * attributes for the 'jwt' key; the merged list is validated again by the constructor.
         */
        @Override
        public AssertionCapability withAll(Iterable<Attribute> attributes)
        {
            var result = new ArrayList<Attribute>(KEYS.size());
            TypedMapAttributeValue.merge(Merger.into(result)
                    .withCurrent(this)
                    .withUpdates(attributes)
                    .withTypeConverter(name -> {
                        if (JWT.equals(name.getSimpleName())) {
                            return Optional.ofNullable(_jwt);
                        }

                        return Optional.empty();
                    }));

            return new AssertionCapability(result);
        }

        public @Nullable JwtAssertionAttributes getJwtAssertion()
        {
            return _jwt;
        }

        /**
         * Only allowReuse is defaulted, null to false; issuer and signing are copied unchanged.
         * Without a JWT map the result carries only the type attribute. Like
         * CodeCapability.withDefaults it always builds a new instance.
         */
        public AssertionCapability withDefaults()
        {
            JwtAssertionAttributes jwtAssertion = getJwtAssertion();
            if (jwtAssertion != null) {
                Boolean allowReuse = nonNullValueOrElse(getJwtAssertion().getAllowReuse(), () -> Boolean.FALSE);
                jwtAssertion = JwtAssertionAttributes.of(getJwtAssertion().getIssuer(), allowReuse,
                        getJwtAssertion().getJwtSigning());
            }

            return of(jwtAssertion);
        }
    }

    /**
     * Backchannel capability listing the authenticators the client may use.
     */
    public final static class BackchannelCapability extends TypedCapability
    {
        public static final String AUTHENTICATORS = "allowed_backchannel_authenticators";

        private final static Set<String> KEYS = Set.of(TYPE, AUTHENTICATORS);

        private final @Nullable List<String> _authenticators;

        private BackchannelCapability(Iterable<Attribute> attributes)
        {
            super(attributes, CapabilityType.Backchannel);

            AttributeValueHelper.ensureOnlyKeys("BackchannelAuthenticationCapability", KEYS, keys());
            // The authenticators entry is read with getListOfUniqueStringsValue.
            _authenticators = AttributeValueHelper.getListOfUniqueStringsValue(get(AUTHENTICATORS));
        }

        /**
         * Unlike the other factories, this one always writes the authenticators key: a null
         * collection is stored as NullAttributeValue instead of being left out.
         */
        public static BackchannelCapability ofAuthenticators(@Nullable Collection<String> allowedAuthenticators)
        {
            return new BackchannelCapability(List.of(
                    CapabilityType.Backchannel.typeAttribute, Attribute.of(AUTHENTICATORS,
                    allowedAuthenticators == null
                            ? NullAttributeValue.getInstance()
                            : ListAttributeValue.of(allowedAuthenticators))));
        }

        public static @Nullable BackchannelCapability of(@Nullable Iterable<Attribute> attributes)
        {
            return of(attributes, BackchannelCapability.class, BackchannelCapability::new);
        }

        public @Nullable Collection<String> getAllowedAuthenticators()
        {
            return _authenticators;
        }

        /**
         * A null list becomes an empty list, so the result always carries the key with a list
         * value. A new instance is returned every time.
         */
        public BackchannelCapability withDefaults()
        {
            var allowedAuthenticators = nonNullValueOrElse(getAllowedAuthenticators(), List::of);
            return ofAuthenticators(allowedAuthenticators);
        }
    }

    /**
     * HAAPI capability with two optional flags and optional client attestation settings; it
     * implements TypedMapAttributeValue for merging.
     */
    public final static class HaapiCapability extends TypedCapability implements TypedMapAttributeValue<HaapiCapability>
    {
        public static final String USE_LEGACY_DPOP = "use_legacy_dpop";
        public static final String CLIENT_ATTESTATION = "client_attestation";
        public static final String ISSUE_TOKEN_BOUND_AUTHORIZATION_CODE = "issue_token_bound_authorization_code";

        /**
         * Four allowed keys; withDefaults also uses this set to test whether every setting is
         * already present.
         */
        private final static Set<String> KEYS = Set.of(TYPE, USE_LEGACY_DPOP, CLIENT_ATTESTATION, ISSUE_TOKEN_BOUND_AUTHORIZATION_CODE);

        private final @Nullable Boolean _useLegacyDpop;
        private final @Nullable Boolean _issueTokenBoundAuthorizationCode;
        private final @Nullable ClientAttestationAttributes _attestation;

        private HaapiCapability(Iterable<Attribute> attributes) {
            super(attributes, CapabilityType.Haapi);

            AttributeValueHelper.ensureOnlyKeys("HaapiCapability", KEYS, keys());
            _useLegacyDpop = AttributeValueHelper.getBooleanValue(get(USE_LEGACY_DPOP));
            _attestation = ClientAttestationAttributes.of(AttributeValueHelper.getMapAttributeValue(get(CLIENT_ATTESTATION)));
            _issueTokenBoundAuthorizationCode = AttributeValueHelper.getBooleanValue(get(ISSUE_TOKEN_BOUND_AUTHORIZATION_CODE));
        }

        /**
         * Type goes first, then each non-null setting; null settings are left out of the map.
         */
        public static HaapiCapability of(@Nullable ClientAttestationAttributes clientAttestationAttributes,
                                         @Nullable Boolean useLegacyDpop,
                                         @Nullable Boolean issueTokenBoundAuthorizationCode) {
            var attributes = new ArrayList<Attribute>(KEYS.size());
            attributes.add(CapabilityType.Haapi.typeAttribute);

            if (useLegacyDpop != null) {
                attributes.add(Attribute.of(USE_LEGACY_DPOP, useLegacyDpop));
            }

            if (clientAttestationAttributes != null) {
                attributes.add(Attribute.of(CLIENT_ATTESTATION, clientAttestationAttributes));
            }

            if (issueTokenBoundAuthorizationCode != null) {
                attributes.add(Attribute.of(ISSUE_TOKEN_BOUND_AUTHORIZATION_CODE, issueTokenBoundAuthorizationCode));
            }

            return new HaapiCapability(attributes);
        }

        public static HaapiCapability of(@Nullable Iterable<Attribute> attributes) {
            return of(attributes, HaapiCapability.class, HaapiCapability::new);
        }

        /**
         * Same merge pattern; the converter supplies the typed attestation attributes for
         * 'client_attestation'.
         */
        @Override
        public HaapiCapability withAll(Iterable<Attribute> attributes) {
            var result = new ArrayList<Attribute>(KEYS.size());
            TypedMapAttributeValue.merge(Merger.into(result)
                    .withCurrent(this)
                    .withUpdates(attributes)
                    .withTypeConverter(name -> {
                        if (CLIENT_ATTESTATION.equals(name.getSimpleName())) {
                            return Optional.ofNullable(_attestation);
                        }

                        return Optional.empty();
                    }));

            return new HaapiCapability(result);
        }

        public @Nullable Boolean useLegacyDpop() {
            return _useLegacyDpop;
        }

        public @Nullable ClientAttestationAttributes getAttestation() {
            return _attestation;
        }

        public @Nullable Boolean issueTokenBoundAuthorizationCode() {
            return _issueTokenBoundAuthorizationCode;
        }

        /**
         * Returns this unchanged when all four keys are present, which lets Builder.withDefaults
         * see by identity that no update is needed. Otherwise a null attestation becomes
         * ClientAttestationAttributes.ofDisabled() and null flags become false. E.g. only type and
         * use_legacy_dpop=true set gives (disabled attestation, true, false).
         */
        public HaapiCapability withDefaults() {
            if (KEYS.stream().allMatch(this::contains)) {
                return this;
            }

            return of(nonNullValueOrElse(getAttestation(), ClientAttestationAttributes::ofDisabled),
                    nonNullValueOrElse(useLegacyDpop(), () -> false),
                    nonNullValueOrElse(issueTokenBoundAuthorizationCode(), () -> false));
        }
    }

    /**
     * Implicit flow capability; its map holds only the 'type' key.
     */
    public final static class ImplicitCapability extends SingletonTypedCapability {
        /**
         * Created once at class initialisation; of returns it for every valid input, so instances
         * can be compared by identity.
         */
        public static final ImplicitCapability INSTANCE = new ImplicitCapability();

        private ImplicitCapability() {
            super(CapabilityType.Implicit);
        }

        public static @Nullable ImplicitCapability of(@Nullable AttributeContainer<?> attributes) {
            return validateSingleton(attributes, INSTANCE, "ImplicitCapability");
        }
    }

    /**
     * Same singleton pattern, for the client credentials capability.
     */
    public final static class ClientCredentialsCapability extends SingletonTypedCapability {
        public static final ClientCredentialsCapability INSTANCE = new ClientCredentialsCapability();

        private ClientCredentialsCapability() {
            super(CapabilityType.ClientCredentials);
        }

        public static @Nullable ClientCredentialsCapability of(@Nullable AttributeContainer<?> attributes) {
            return validateSingleton(attributes, INSTANCE, "ClientCredentialsCapability");
        }
    }

    /**
     * Same singleton pattern, for the introspection capability.
     */
    public final static class IntrospectionCapability extends SingletonTypedCapability {
        public static final IntrospectionCapability INSTANCE = new IntrospectionCapability();

        private IntrospectionCapability() {
            super(CapabilityType.Introspection);
        }

        public static @Nullable IntrospectionCapability of(@Nullable AttributeContainer<?> attributes) {
            return validateSingleton(attributes, INSTANCE, "IntrospectionCapability");
        }
    }

    /**
     * Same singleton pattern, for the assisted token capability.
     */
    public final static class AssistedTokenCapability extends SingletonTypedCapability {
        public static final AssistedTokenCapability INSTANCE = new AssistedTokenCapability();

        private AssistedTokenCapability() {
            super(CapabilityType.AssistedToken);
        }

        public static @Nullable AssistedTokenCapability of(@Nullable AttributeContainer<?> attributes) {
            return validateSingleton(attributes, INSTANCE, "AssistedTokenCapability");
        }
    }

    /**
     * Same singleton pattern, for the token exchange capability.
     */
    public final static class TokenExchangeCapability extends SingletonTypedCapability {
        public static final TokenExchangeCapability INSTANCE = new TokenExchangeCapability();

        private TokenExchangeCapability() {
            super(CapabilityType.TokenExchange);
        }

        public static @Nullable TokenExchangeCapability of(@Nullable AttributeContainer<?> attributes) {
            return validateSingleton(attributes, INSTANCE, "TokenExchangeCapability");
        }
    }

    /**
     * Mutable helper that starts from a copy of an existing capabilities map, replaces entries by
     * path, and defers all validation to build.
     */
    public final static class Builder {
        /**
         * Maps path to capability value; being a HashMap, each with call replaces any earlier
         * entry under the same path.
         */
        private final Map<String, Object> _map = new HashMap<>(13);

        /**
         * A null argument gives an empty builder; otherwise the current entries are copied into
         * this builder's own map, so later puts do not change the source object's map.
         */
        public Builder(@Nullable ClientCapabilitiesAttributes attributes) {
            if (attributes != null) {
                _map.putAll(attributes.asMap());
            }
        }

        public Builder() {
            this(null);
        }

        /**
         * Sets or replaces the 'code' entry; the value is not checked until build.
         */
        public Builder withCodeCapability(CodeCapability codeCapability) {
            _map.put(CapabilityType.Code.path, codeCapability);

            return this;
        }

        public Builder withImplicitCapability(ImplicitCapability implicitCapability) {
            _map.put(CapabilityType.Implicit.path, implicitCapability);

            return this;
        }

        public Builder withRopcCapability(RopcCapability ropcCapability) {
            _map.put(CapabilityType.Ropc.path, ropcCapability);

            return this;
        }

        public Builder withAssertionCapability(AssertionCapability assertionCapability) {
            _map.put(CapabilityType.Assertion.path, assertionCapability);

            return this;
        }

        public Builder withAssistedTokenCapability(AssistedTokenCapability assistedTokenCapability) {
            _map.put(CapabilityType.AssistedToken.path, assistedTokenCapability);

            return this;
        }

        public Builder withBackchannelCapability(BackchannelCapability backchannelCapability) {
            _map.put(CapabilityType.Backchannel.path, backchannelCapability);

            return this;
        }

        public Builder withClientCredentialsCapability(ClientCredentialsCapability clientCredentialsCapability) {
            _map.put(CapabilityType.ClientCredentials.path, clientCredentialsCapability);

            return this;
        }

        public Builder withIntrospectionCapability(IntrospectionCapability introspectionCapability) {
            _map.put(CapabilityType.Introspection.path, introspectionCapability);

            return this;
        }

        public Builder withTokenExchangeCapability(TokenExchangeCapability tokenExchangeCapability) {
            _map.put(CapabilityType.TokenExchange.path, tokenExchangeCapability);

            return this;
        }
        
        public Builder withHaapiCapability(HaapiCapability haapiCapability) {
            _map.put(CapabilityType.Haapi.path, haapiCapability);

            return this;
        }

        /**
         * Add default values to {@link ClientCapabilitiesAttributes} capabilities. Attribute values
         * will be added if the values are {@code null}.
         * 
         * @param capabilities the client capabilities that should be given default values
         * 
         * @return an updated client capabilities, if any updates was needed; otherwise an empty optional
         */
        public static Optional<ClientCapabilitiesAttributes> withDefaults(ClientCapabilitiesAttributes capabilities) {
            // Collects one updater per capability whose withDefaults result differs by identity
            // from the current value; the list stays null until the first one is added. Code,
            // Assertion and Backchannel withDefaults always return new instances, so any of them
            // being present makes the result non-empty; Haapi adds an updater only when one of its
            // keys is missing. Other capabilities are carried over unchanged by the Builder copy.
            @Nullable List<Consumer<Builder>> updaters = null;

            // Each updater writes a distinct path, so the order of these four calls does not
            // change the result.
            updaters = addUpdater(updaters, capabilities::getHaapiCapability, HaapiCapability::withDefaults,
                    attributes -> builder -> builder.withHaapiCapability(attributes));

            updaters = addUpdater(updaters, capabilities::getCodeCapability, CodeCapability::withDefaults,
                    attributes -> builder -> builder.withCodeCapability(attributes));

            updaters = addUpdater(updaters, capabilities::getAssertionCapability, AssertionCapability::withDefaults,
                    attributes -> builder -> builder.withAssertionCapability(attributes));

            updaters = addUpdater(updaters, capabilities::getBackchannelCapability, BackchannelCapability::withDefaults,
                    attributes -> builder -> builder.withBackchannelCapability(attributes));

            // The builder starts from the full current map and each updater overwrites its own
            // path; build validates the result again.
            if (updaters != null && !updaters.isEmpty()) {
                var builder = new Builder(capabilities);
                updaters.forEach(it -> it.accept(builder));
                return Optional.of(builder.build());
            }

            // Empty when no update is needed, e.g. when only singleton capabilities and a fully
            // populated Haapi capability are present.
            return Optional.empty();
        }

        /**
         * Reads the capability; if present and withDefaults returns a different object (compared
         * by reference, not equals), appends an updater that writes the new value, creating the
         * LinkedList on first use. Otherwise returns updaters unchanged, possibly still null.
         */
        private static <T> List<Consumer<Builder>> addUpdater(List<Consumer<Builder>> updaters,
                                                              Supplier<T> getAttribute,
                                                              Function<T, T> withDefaults,
                                                              Function<T, Consumer<Builder>> updater) {

            var attributes = getAttribute.get();
            if (attributes != null) {
                var updatedAttributes = withDefaults.apply(attributes);
                if (updatedAttributes != attributes) {
                    var nonNullUpdaters = updaters != null ? updaters : new LinkedList<Consumer<Builder>>();
                    nonNullUpdaters.add(updater.apply(updatedAttributes));
                    return nonNullUpdaters;
                }
            }

            return updaters;
        }
        
        /**
         * Wraps the collected map as attributes and runs the full constructor, so the key and
         * per-capability checks happen here rather than in the with methods.
         */
        public ClientCapabilitiesAttributes build() {
            return new ClientCapabilitiesAttributes(MapAttributeValue.of(_map));
        }

    }
}
