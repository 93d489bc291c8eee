/*
 * Fluent base builder that collects client registration settings in two maps and turns them into
 * DynamicallyRegisteredClientAttributes. Every with* method and getter goes through with and get.
 * Those route a key to the root map when it is in the root key set given at construction, and to
 * the nested map otherwise; with ignores null values. Subclasses implement self so chained calls
 * return their own type. build stores the nested map under the key "attributes" and converts the
 * root map, so the root key set must contain "attributes" for that nesting to reach the top level.
 */
package se.braveto.identityserver.sdk.attribute.client;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.Attributes;
import se.braveto.identityserver.sdk.attribute.scim.v2.extensions.DynamicallyRegisteredClientAttributes;

public abstract class ClientAttributesBuilder<Self extends ClientAttributesBuilder<?>>
{
    public static final boolean DEFAULT_ALLOW_SCOPE_DESELECTION = false;
    public static final boolean DEFAULT_REQUIRES_USER_CONSENT = false;
    public static final boolean DEFAULT_ONLY_CONSENTORS = false;
    public static final boolean DEFAULT_REQUIRE_PROOF_KEY = false;
    public static final boolean DEFAULT_DISALLOW_CHALLENGE_METHOD_S256 = false;
    public static final boolean DEFAULT_DISALLOW_CHALLENGE_METHOD_PLAIN = true;
    public static final boolean DEFAULT_REQUIRE_PUSHED_AUTHORIZATION_REQUESTS = false;
    public static final boolean DEFAULT_REQUIRE_SECURED_AUTHORIZATION_RESPONSE = false;
    public static final boolean DEFAULT_ALLOW_PER_REQUEST_REDIRECT_URIS = false;

    /**
     * Values for keys in _rootAttributes; this becomes the top level of the built client.
     */
    private final Map<String, Object> _mutableRootAttributes = new HashMap<>();
    /**
     * Values for every other key; build nests this whole map under "attributes".
     */
    private final Map<String, Object> _mutableAttributes = new HashMap<>();
    /**
     * Decides routing in get and with only; contains and removeAttribute ignore it and touch both
     * maps.
     */
    private final Set<String> _rootAttributes;

    public ClientAttributesBuilder(Set<String> rootAttributes)
    {
        this(rootAttributes, DynamicallyRegisteredClientAttributes.empty());
    }

    /**
     * Seeds both maps from an existing client, so later with* calls override single values and
     * anything not set is kept.
     */
    public ClientAttributesBuilder(Set<String> rootAttributes, DynamicallyRegisteredClientAttributes clientAttributes)
    {
        _rootAttributes = rootAttributes;
        _mutableRootAttributes.putAll(clientAttributes.asMap());
        _mutableAttributes.putAll(clientAttributes.getAttributes().getValue());
    }

    /**
     * Implementations return this, letting the fluent methods return the concrete subclass type.
     */
    protected abstract Self self();

    protected Map<String, Object> mutableRootAttributes()
    {
        return _mutableRootAttributes;
    }

    protected Map<String, Object> mutableAttributes()
    {
        return _mutableAttributes;
    }

    public Self overrideAttributes(Self other)
    {
        // Entries in other win on any shared key, and keys found only in this builder stay. Keys
        // removed from other are not removed here.
        _mutableRootAttributes.putAll(other.mutableRootAttributes());
        _mutableAttributes.putAll(other.mutableAttributes());
        return self();
    }

    public Self withClientId(String clientId)
    {
        return with("clientId", clientId);
    }

    public Self withUserConsent(Boolean requireUserConsent)
    {
        return with("userConsent", requireUserConsent);
    }

    public Self withClientSecret(String clientSecret)
    {
        return with("clientSecret", clientSecret);
    }

    public Self withAuthenticatedUser(String subject)
    {
        return with("authenticatedUser", subject);
    }

    public Self withStatus(DynamicallyRegisteredClientAttributes.Status status)
    {
        return with("status", status);
    }

    public Self withScope(Collection<String> scopes)
    {
        return with("scope", scopes);
    }

    public Self withRedirectUris(Collection<String> redirectUris)
    {
        return with("redirectUris", redirectUris);
    }

    public Self withRequireSecuredAuthorizationRequests(boolean requireSecuredAuthorizationRequests)
    {
        return with("requireSecuredAuthorizationRequests", requireSecuredAuthorizationRequests);
    }

    public Self withRequestUris(Collection<String> requestUris)
    {
        return with("requestUris", requestUris);
    }

    public Self withAllowedOrigins(Collection<String> origins)
    {
        return with("allowedOrigins", origins);
    }

    public Self withDisallowedProofKeyChallengeMethods(Collection<String> methods)
    {
        return with("disallowedProofKeyChallengeMethods", methods);
    }

    public Self withTokenEndpointAuthMethod(String authMethod)
    {
        return with("tokenEndpointAuthMethod", authMethod);
    }

    public Self withTokenEndpointAuthSigningAlg(String signingAlg)
    {
        return with("tokenEndpointAuthSigningAlg", signingAlg);
    }

    public Self withClientName(String clientName)
    {
        return with("clientName", clientName);
    }

    public Self withLogoUri(String logoUri)
    {
        return with("logoUri", logoUri);
    }

    public Self withTosUri(String tosUri)
    {
        return with("tosUri", tosUri);
    }

    public Self withPolicyUri(String policyUri)
    {
        return with("policyUri", policyUri);
    }

    public Self withApplicationUrl(String applicationUrl)
    {
        return with("applicationUrl", applicationUrl);
    }

    public Self withSubjectType(String subjectType)
    {
        return with("subjectType", subjectType);
    }

    public Self withRefreshTokenTtl(Long ttl)
    {
        return with("refreshTokenTtl", ttl);
    }

    public Self withRefreshTokenMaxRollingLifetime(Long lifetime)
    {
        return with("refreshTokenMaxRollingLifetime", lifetime);
    }

    public Self withAccessTokenTtl(Long ttl)
    {
        return with("accessTokenTtl", ttl);
    }

    public Self withRequirePushedAuthorizationRequests(Boolean requirePushedAuthorizationRequests)
    {
        return with("requirePushedAuthorizationRequests", requirePushedAuthorizationRequests);
    }

    public Self withProperties(Map<String, String> nonSchematicParameters)
    {
        // A null or empty map leaves any earlier properties in place, so this cannot clear them;
        // use removeAttribute for that.
        if (nonSchematicParameters == null || nonSchematicParameters.isEmpty())
        {
            return self();
        }

        return with("properties", nonSchematicParameters);
    }

    public Self withReuseRefreshTokens(Boolean reuseRefreshTokens)
    {
        return with("reuseRefreshTokens", reuseRefreshTokens);
    }

    public boolean contains(String key)
    {
        // Looks in both maps regardless of the root key set, so a key seeded into either map
        // counts.
        return _mutableAttributes.containsKey(key) || _mutableRootAttributes.containsKey(key);
    }

    public void removeAttribute(String key)
    {
        // We remove the attribute from both maps, since the value could be at both the top-level or in an attribute
        _mutableRootAttributes.remove(key);
        _mutableAttributes.remove(key);
    }

    @Nullable
    public String getClientSecret()
    {
        return get("clientSecret");
    }

    @Nullable
    public Collection<String> getRequestUris()
    {
        return get("requestUris");
    }

    @Nullable
    public Collection<String> getScope()
    {
        return get("scope");
    }

    public OptionalLong getRefreshTokenTimeToLive()
    {
        // The stored value must be a Long. Another numeric type fails here with
        // ClassCastException, because get's cast is unchecked.
        @Nullable Long value = get("refreshTokenTtl");

        return value == null ? OptionalLong.empty() : OptionalLong.of(value);
    }

    public OptionalLong getRefreshTokenMaxRollingLifetime()
    {
        @Nullable Long value = get("refreshTokenMaxRollingLifetime");
        return value == null ? OptionalLong.empty() : OptionalLong.of(value);
    }

    @Nullable
    public String getClientName()
    {
        return get("clientName");
    }


    public boolean requirePushedAuthorizationRequests()
    {
        @Nullable Boolean value = get("requirePushedAuthorizationRequests");
        // Null, meaning never set, reads as false.
        return value == null ? false : value;
    }

    @Nullable
    public Collection<String> getRedirectUris()
    {
        return get("redirectUris");
    }

    @Nullable
    public String getClientUri()
    {
        return get("clientUri");
    }

    @Nullable
    public String getLogoUri()
    {
        return get("logoUri");
    }

    @Nullable
    public String getPolicyUri()
    {
        return get("policyUri");
    }

    @Nullable
    public String getTermsOfServiceUri()
    {
        return get("tosUri");
    }

    @Nullable
    public String getApplicationUrl()
    {
        return get("applicationUrl");
    }

    @Nullable
    public String getInitiateLoginUri()
    {
        return get("initiateLoginUri");
    }

    @Nullable
    public String getBackchannelLogoutUri()
    {
        return get("backChannelLogoutUri");
    }

    @Nullable
    public String getFrontchannelLogoutUri()
    {
        return get("frontChannelLogoutUri");
    }

    @Nullable
    public Collection<String> getAllowedOrigins()
    {
        return get("allowedOrigins");
    }

    @Nullable
    public String getSubjectType()
    {
        return get("subjectType");
    }

    @Nullable
    public String getClientId()
    {
        return get("clientId");
    }

    @Nullable
    public Collection<String> getDisallowedProofKeyChallengeMethod()
    {
        return get("disallowedProofKeyChallengeMethods");
    }

    public Optional<Boolean> getReuseRefreshTokens()
    {
        // Empty when the key was never set, since with never stores null.
        return Optional.ofNullable(get("reuseRefreshTokens"));
    }

    // This method is hidden as we define typed methods to access the default properties.
    @Nullable
    protected <T> T get(String key)
    {
        // The cast to T is unchecked, so a stored value of the wrong type surfaces as
        // ClassCastException only where the caller assigns the result. This routing must match the
        // one in with, or a value would be written to one map and looked up in the other.
        Map<String, Object> map = _rootAttributes.contains(key) ? _mutableRootAttributes : _mutableAttributes;
        return (T) map.get(key);
    }

    protected Self with(String key, @Nullable Object value)
    {
        // Null is skipped instead of stored, so passing null cannot clear a value; removeAttribute
        // is the way to drop one.
        if(value == null)
        {
            return self();
        }

        Map<String, Object> map = _rootAttributes.contains(key) ? _mutableRootAttributes : _mutableAttributes;
        map.put(key, value);

        return self();
    }

    public Self withTlsClientAuthDns(String tlsClientAuthDns) {
        // The stored key differs from the method name, so contains, removeAttribute and get need
        // "tlsClientAuthSubjectDns".
        return with("tlsClientAuthSubjectDns", tlsClientAuthDns);
    }

    public Self withTlsClientAuthEmail(String tlsClientAuthEmail) {
        return with("tlsClientAuthSubjectEmail", tlsClientAuthEmail);
    }

    public Self withTlsClientAuthIpAddress(String tlsClientAuthIpAddress) {
        return with("tlsClientAuthSubjectIpAddress", tlsClientAuthIpAddress);
    }

    public Self withTlsClientAuthUri(String tlsClientAuthUri) {
        return with("tlsClientAuthSubjectUri", tlsClientAuthUri);
    }

    public Self withSectorIdentifierUri(String sectorIdentifierUri) {
        // Stored under "sectorIdentifier", not under the method's own name.
        return with("sectorIdentifier", sectorIdentifierUri);
    }

    public DynamicallyRegisteredClientAttributes build()
    {
        // Puts the nested map, by reference, into whichever map the "attributes" key routes to. It
        // must be the root map for the nesting to work, and calling build again replaces the
        // entry.
        with("attributes", _mutableAttributes);

        return DynamicallyRegisteredClientAttributes.of(Attributes.fromMap(_mutableRootAttributes));
    }
}
