/*
 * Accumulates client registration settings in two mutable maps and turns them into a
 * DynamicallyRegisteredClientAttributes. Every write and read goes through with and get. These
 * send a key to the root map when the constructor's root-key set contains it, and to the nested
 * map otherwise. Each with… setter returns the subclass through self so calls chain, and a null
 * argument leaves the stored value untouched. Construction can seed both maps from an existing
 * client, overrideAttributes layers another builder on top, and build stores the nested map under
 * "attributes" before wrapping the root map.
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

/**
 * Self is the concrete subclass type; subclasses implement self to return this so chained setter
 * calls keep that type.
 */
public abstract class ClientAttributesBuilder<Self extends ClientAttributesBuilder<?>>
{
    /**
     * All defaults are false; requirePushedAuthorizationRequests falls back to the same false when
     * its key is absent.
     */
    public static final boolean DEFAULT_ALLOW_SCOPE_DESELECTION = false;
    public static final boolean DEFAULT_REQUIRES_USER_CONSENT = false;
    public static final boolean DEFAULT_ONLY_CONSENTORS = false;
    public static final boolean DEFAULT_REQUIRE_PROOF_KEY = false;
    public static final boolean DEFAULT_REQUIRE_PUSHED_AUTHORIZATION_REQUESTS = false;
    public static final boolean DEFAULT_REQUIRE_SECURED_AUTHORIZATION_RESPONSE = false;
    public static final boolean DEFAULT_ALLOW_PER_REQUEST_REDIRECT_URIS = false;

    /**
     * Holds entries whose keys are in the root set; build turns this map into the result.
     */
    private final Map<String, Object> _mutableRootAttributes = new HashMap<>();
    /**
     * Holds entries for every other key; build nests this map under "attributes".
     */
    private final Map<String, Object> _mutableAttributes = new HashMap<>();

    /**
     * Decides the routing for with and get; the set is kept as passed, not copied, so later
     * changes to it change the routing.
     */
    private final Set<String> _rootAttributes;

    public ClientAttributesBuilder(Set<String> rootAttributes)
    {
        this(rootAttributes, DynamicallyRegisteredClientAttributes.empty());
    }

    public ClientAttributesBuilder(Set<String> rootAttributes, DynamicallyRegisteredClientAttributes clientAttributes)
    {
        _rootAttributes = rootAttributes;

        // The seed's whole map goes into the root map and its nested attributes value into the
        // nested map, copied as they are without routing through the root set.
        _mutableRootAttributes.putAll(clientAttributes.asMap());
        _mutableAttributes.putAll(clientAttributes.getAttributes().getValue());
    }

    protected abstract Self self();

    protected Map<String, Object> mutableRootAttributes()
    {
        return _mutableRootAttributes;
    }

    protected Map<String, Object> mutableAttributes()
    {
        return _mutableAttributes;
    }

    /**
     * Copies the other builder's maps entry by entry, root into root and nested into nested, so on
     * a shared key the other builder's value wins. Keys are not rerouted by this builder's root
     * set, and entries found only in this builder stay.
     */
    public Self overrideAttributes(Self other)
    {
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

    /**
     * Takes a primitive, so the boxed value is never null and is stored even when false, unlike
     * the Boolean setters, where null keeps the old value.
     */
    public Self withRequireSecuredAuthorizationRequests(boolean requireSecuredAuthorizationRequests)
    {
        // The key stored here is "requireSecuredAuthorizationRequests", matching the method name.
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

    /**
     * Null keeps any seeded value; a non-null value is stored as given, with no range check.
     */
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

    /**
     * Null and an empty map both leave stored properties unchanged, so clearing them needs
     * removeAttribute("properties").
     */
    public Self withProperties(Map<String, String> nonSchematicParameters)
    {
        if (nonSchematicParameters == null || nonSchematicParameters.isEmpty())
        {
            return self();
        }
        else
        {
            return with("properties", nonSchematicParameters);
        }
    }

    public Self withReuseRefreshTokens(Boolean reuseRefreshTokens)
    {
        return with("reuseRefreshTokens", reuseRefreshTokens);
    }

    /**
     * Checks both maps without consulting the root set.
     */
    public boolean contains(String key)
    {
        return _mutableAttributes.containsKey(key) || _mutableRootAttributes.containsKey(key);
    }

    /**
     * Removes the key from both maps whichever one holds it; this is the way to clear a value,
     * since with ignores null.
     */
    public void removeAttribute(String key)
    {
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

    /**
     * Unset becomes OptionalLong.empty(); a stored value that is not a Long throws
     * ClassCastException at this assignment, because get's cast is unchecked.
     */
    public OptionalLong getRefreshTokenTimeToLive()
    {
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

        // Absent means false, e.g. a fresh builder returns false until the setter stores TRUE.
        return value == null ? false : value;
    }

    @Nullable
    public Collection<String> getRedirectUris()
    {
        return get("redirectUris");
    }

    /**
     * No setter here writes clientUri, initiateLoginUri or the channel logout keys, so their
     * values come from the seed client or a subclass.
     */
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

    /**
     * Optional keeps an unset value apart from an explicit false.
     */
    public Optional<Boolean> getReuseRefreshTokens()
    {
        return Optional.ofNullable(get("reuseRefreshTokens"));
    }

    @Nullable
    protected <T> T get(String key)
    {
        // The root set alone picks the map, so a key held only in the other map reads as null
        // here.
        var map = _rootAttributes.contains(key) ? _mutableRootAttributes : _mutableAttributes;

        // Unchecked cast: the type is checked only where the caller assigns the result.
        return (T) map.get(key);
    }

    /**
     * Null is a no-op, e.g. withClientName(null) keeps an earlier name; a non-null value replaces
     * any existing one in the routed map.
     */
    protected Self with(String key, @Nullable Object value)
    {
        if (value == null)
        {
            return self();
        }

        var map = _rootAttributes.contains(key) ? _mutableRootAttributes : _mutableAttributes;

        map.put(key, value);

        return self();
    }

    public Self withTlsClientAuthDns(String tlsClientAuthDns)
    {
        return with("tlsClientAuthSubjectDns", tlsClientAuthDns);
    }

    public Self withTlsClientAuthEmail(String tlsClientAuthEmail)
    {
        return with("tlsClientAuthSubjectEmail", tlsClientAuthEmail);
    }

    public Self withTlsClientAuthIpAddress(String tlsClientAuthIpAddress)
    {
        return with("tlsClientAuthSubjectIpAddress", tlsClientAuthIpAddress);
    }

    public Self withTlsClientAuthUri(String tlsClientAuthUri)
    {
        return with("tlsClientAuthSubjectUri", tlsClientAuthUri);
    }

    /**
     * Stored under "sectorIdentifier", without the Uri suffix.
     */
    public Self withSectorIdentifierUri(String sectorIdentifierUri)
    {
        return with("sectorIdentifier", sectorIdentifierUri);
    }

    public DynamicallyRegisteredClientAttributes build()
    {
        // Goes through with, so the nested map lands under "attributes" in whichever map the root
        // set assigns that key.
        with("attributes", _mutableAttributes);

        // Converts the root map, including the nested map when it was routed there, into the
        // result.
        return DynamicallyRegisteredClientAttributes.of(Attributes.fromMap(_mutableRootAttributes));
    }
}
