/*
 * Collects the attributes of a dynamically registered client in the base builder, with each
 * with-method storing one value under a fixed key and returning the builder so calls can be
 * chained. Getters read those same keys back, so a setter and its getter must agree on the key
 * string, which often differs from the method name (withBackchannelTokenDeliveryMode writes
 * cibaDeliveryMode, for instance). Both constructors pass the same root attribute set to the base
 * class; one starts empty and the other starts from existing client attributes. A few reads go
 * beyond a plain lookup, turning a missing value into a default or combining several keys into one
 * answer.
 */
package se.braveto.identityserver.sdk.attribute.scim.v2.extensions;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.client.ClientAttributesBuilder;

public final class DynamicallyRegisteredClientAttributesBuilder
        extends
            ClientAttributesBuilder<DynamicallyRegisteredClientAttributesBuilder>

{
    /**
     * Immutable set of key names handed to the base builder by both constructors, so a change here
     * affects every instance of this builder.
     */
    private final static Set<String> ROOT_ATTRIBUTES = Set.of("id", "clientId", "clientSecret", "instanceOfClient",
            "initialClient", "authenticatedUser", "status", "scope", "redirectUris", "grantTypes", "attributes");

    public DynamicallyRegisteredClientAttributesBuilder()
    {
        super(ROOT_ATTRIBUTES);
    }

    public DynamicallyRegisteredClientAttributesBuilder(DynamicallyRegisteredClientAttributes clientAttributes)
    {
        super(ROOT_ATTRIBUTES, clientAttributes);
    }

    /**
     * Returns this instance so the generic base setters hand back this concrete type, which lets
     * them be chained with the client-specific methods below.
     */
    @Override
    protected DynamicallyRegisteredClientAttributesBuilder self()
    {
        return this;
    }

    @Override
    public DynamicallyRegisteredClientAttributesBuilder withClientId(String clientId)
    {
        // for dynamically registered clients, the clientId is the same as the id
        // and both attributes are present
        with("id", clientId);
        // The base setter stores clientId, and its returned builder is what the caller gets, so
        // one call leaves id and clientId holding the same string.
        return super.withClientId(clientId);
    }

    /**
     * Sets the client_id of the RegisteringClient associated with this DynamicallyRegisteredClient
     *
     * @param clientId the RegisteringClient's client_id
     * @return the builder
     */
    public DynamicallyRegisteredClientAttributesBuilder withInstanceOfClient(String clientId)
    {
        return with("instanceOfClient", clientId);
    }

    /**
     * Sets the client_id of the RegisteringClient that initially registered this DynamicallyRegisteredClient
     *
     * @param clientId the Registering Client's client_id
     * @return the builder
     */
    public DynamicallyRegisteredClientAttributesBuilder withInitialClient(String clientId)
    {
        return with("initialClient", clientId);
    }

    /**
     * The authentication method is nullable here and is passed to with unchanged.
     */
    public DynamicallyRegisteredClientAttributesBuilder withInitialClientAuthenticationMethod(
            @Nullable String registeringClientAuthenticationMethod)
    {
        return with("initialClientAuthenticationMethod", registeringClientAuthenticationMethod);
    }

    public DynamicallyRegisteredClientAttributesBuilder withGrantTypes(Collection<String> grantTypes)
    {
        return with("grantTypes", grantTypes);
    }

    public DynamicallyRegisteredClientAttributesBuilder withClientSecretExpiresAt(Number expiresAt)
    {
        return with("clientSecretExpiresAt", expiresAt);
    }

    public DynamicallyRegisteredClientAttributesBuilder withAllowScopeDeselection(Boolean allowScopeDeselection)
    {
        return with("allowScopeDeselection", allowScopeDeselection);
    }

    /**
     * Stored under isOnlyConsentors, not onlyConsentors.
     */
    public DynamicallyRegisteredClientAttributesBuilder withOnlyConsentors(Boolean onlyConsentors)
    {
        return with("isOnlyConsentors", onlyConsentors);
    }

    public DynamicallyRegisteredClientAttributesBuilder withConsentors(List<String> consentors)
    {
        return with("consentors", consentors);
    }

    public DynamicallyRegisteredClientAttributesBuilder withClientUri(String clientUri)
    {
        return with("clientUri", clientUri);
    }

    public DynamicallyRegisteredClientAttributesBuilder withJwksUri(String jwksUri)
    {
        return with("jwksUri", jwksUri);
    }

    public DynamicallyRegisteredClientAttributesBuilder withInitiateLoginUri(String loginUri)
    {
        return with("initiateLoginUri", loginUri);
    }

    public DynamicallyRegisteredClientAttributesBuilder withAuthenticators(Set<String> authenticators)
    {
        return with("authenticators", authenticators);
    }

    public DynamicallyRegisteredClientAttributesBuilder withBackchannelAuthenticators(Set<String> authenticators)
    {
        return with("backchannelAuthenticators", authenticators);
    }

    public DynamicallyRegisteredClientAttributesBuilder withAuthenticatorFilters(Collection<String> filters)
    {
        return with("authenticatorFilters", filters);
    }

    public DynamicallyRegisteredClientAttributesBuilder withPostLogoutRedirectUris(Collection<String> uris)
    {
        return with("allowedPostLogoutRedirectUris", uris);
    }

    /**
     * The key uses a capital C (frontChannelLogoutUri), unlike the method name, and the
     * back-channel setter below follows the same pattern.
     */
    public DynamicallyRegisteredClientAttributesBuilder withFrontchannelLogoutUri(String logoutUri)
    {
        return with("frontChannelLogoutUri", logoutUri);
    }

    public DynamicallyRegisteredClientAttributesBuilder withBackchannelLogoutUri(String logoutUri)
    {
        return with("backChannelLogoutUri", logoutUri);
    }

    /**
     * The four back-channel settings from here on are stored under keys prefixed with ciba, and
     * getBackchannelTokenDeliveryMode reads cibaDeliveryMode.
     */
    public DynamicallyRegisteredClientAttributesBuilder withBackchannelTokenDeliveryMode(String tokenDeliveryMode)
    {
        return with("cibaDeliveryMode", tokenDeliveryMode);
    }

    public DynamicallyRegisteredClientAttributesBuilder withBackchannelClientNotificationEndpoint(
            String notificationEndpoint)
    {
        return with("cibaNotificationEndpoint", notificationEndpoint);
    }

    public DynamicallyRegisteredClientAttributesBuilder withBackchannelAuthenticationRequestSigningAlg(
            String signingAlg)
    {
        return with("cibaRequestSigningAlg", signingAlg);
    }

    public DynamicallyRegisteredClientAttributesBuilder withBackchannelUserCodeParameter(
            @Nullable Boolean userCodeParameter)
    {
        return with("cibaUserCodeParameter", userCodeParameter);
    }

    public DynamicallyRegisteredClientAttributesBuilder withAuthorizationSignedResponseAlg(String responseAlg)
    {
        return with("authorizationSignedResponseAlg", responseAlg);
    }

    public DynamicallyRegisteredClientAttributesBuilder withJwks(Map<String, Object> jwks)
    {
        return with("jwks", jwks);
    }

    public DynamicallyRegisteredClientAttributesBuilder withIdTokenTtl(Long ttl)
    {
        return with("idTokenTtl", ttl);
    }

    public DynamicallyRegisteredClientAttributesBuilder withUserInfoSignedResponseAlg(String responseAlg)
    {
        return with("userInfoSigningAlg", responseAlg);
    }

    public DynamicallyRegisteredClientAttributesBuilder withIdTokenSignedResponseAlg(String responseAlg)
    {
        return with("idTokenSigningAlg", responseAlg);
    }

    /**
     * Stored as idTokenEncryptionKeyAlg and read back by getIdTokenEncryptionAlg; the next setter
     * pairs the same way with getIdTokenEncryptionEnc through idTokenEncryptionContentAlg.
     */
    public DynamicallyRegisteredClientAttributesBuilder withIdTokenEncryptedResponseAlg(String responseAlg)
    {
        return with("idTokenEncryptionKeyAlg", responseAlg);
    }

    public DynamicallyRegisteredClientAttributesBuilder withIdTokenEncryptedResponseEnc(String responseEnc)
    {
        return with("idTokenEncryptionContentAlg", responseEnc);
    }

    public DynamicallyRegisteredClientAttributesBuilder withRequestObjectSigningAlg(String requestObjectSigningAlg)
    {
        return with("requestObjectSigningAlg", requestObjectSigningAlg);
    }

    /**
     * Stored under requireProofKey, without the s in the method name.
     */
    public DynamicallyRegisteredClientAttributesBuilder withRequiresProofKey(Boolean requiresProofKey)
    {
        return with("requireProofKey", requiresProofKey);
    }

    public DynamicallyRegisteredClientAttributesBuilder withAllowPerRequestRedirectUris(Boolean allowPerRequestRedirectUris)
    {
        return with("allowPerRequestRedirectUris", allowPerRequestRedirectUris);
    }

    public DynamicallyRegisteredClientAttributesBuilder withDefaultMaxAge(Long maxAge)
    {
        return with("defaultMaxAge", maxAge);
    }

    /**
     * Stored under tlsClientAuthSubjectDn, the key getTlsClientAuthDn reads, so setting it also
     * makes isMutualTlsConfigured return true.
     */
    public DynamicallyRegisteredClientAttributesBuilder withTlsClientAuthDn(String tlsClientAuthDn)
    {
        return with("tlsClientAuthSubjectDn", tlsClientAuthDn);
    }

    public DynamicallyRegisteredClientAttributesBuilder withTemplateArea(String templateArea)
    {
        return with("templateArea", templateArea);
    }

    /**
     * True as soon as any one of the five subject attributes is non-null, checked in the order
     * written; with only an email set the result is true, and with none of them set it is false.
     */
    public boolean isMutualTlsConfigured()
    {
        return getTlsClientAuthDn() != null
               || getTlsClientAuthIpAddress() != null
               || getTlsClientAuthEmail() != null
               || getTlsClientAuthUri() != null
               || getTlsClientAuthDns() != null;
    }

    public @Nullable String getTlsClientAuthDn()
    {
        return get("tlsClientAuthSubjectDn");
    }

    /**
     * This class has no setter for this key, nor for the Uri, Email and IpAddress keys below, so
     * their values come only from attributes that were already present.
     */
    public @Nullable String getTlsClientAuthDns()
    {
        return get("tlsClientAuthSubjectDns");
    }

    public @Nullable String getTlsClientAuthUri()
    {
        return get("tlsClientAuthSubjectUri");
    }

    public @Nullable String getTlsClientAuthEmail()
    {
        return get("tlsClientAuthSubjectEmail");
    }

    public @Nullable String getTlsClientAuthIpAddress()
    {
        return get("tlsClientAuthSubjectIpAddress");
    }

    /**
     * Neither token endpoint key read here or in the next getter has a setter in this class.
     */
    public @Nullable String getTokenEndpointAuthMethod()
    {
        return get("tokenEndpointAuthMethod");
    }

    public @Nullable String getTokenEndpointAuthSigningAlg()
    {
        return get("tokenEndpointAuthSigningAlg");
    }

    public @Nullable String getUserInfoSigningAlg()
    {
        return get("userInfoSigningAlg");
    }

    public @Nullable String getIdTokenSignedResponseAlg()
    {
        return get("idTokenSigningAlg");
    }

    public @Nullable String getIdTokenEncryptionAlg()
    {
        return get("idTokenEncryptionKeyAlg");
    }

    public @Nullable String getIdTokenEncryptionEnc()
    {
        return get("idTokenEncryptionContentAlg");
    }

    public @Nullable Collection<String> getAllowedPostLogoutRedirectUris()
    {
        return get("allowedPostLogoutRedirectUris");
    }

    /**
     * A missing or null entry gives OptionalLong.empty(); a stored 300 gives OptionalLong.of(300),
     * unboxed from the Long.
     */
    public OptionalLong getDefaultMaxAge()
    {
        @Nullable Long value = get("defaultMaxAge");
        return value == null ? OptionalLong.empty() : OptionalLong.of(value);
    }

    public @Nullable Collection<String> getAuthenticatorFilters()
    {
        return get("authenticatorFilters");
    }

    @Nullable
    public Collection<String> getGrantTypes()
    {
        return get("grantTypes");
    }

    public @Nullable String getAuthorizationSignedResponseAlg()
    {
        return get("authorizationSignedResponseAlg");
    }

    /**
     * A missing or null flag counts as false, so callers always get a primitive boolean.
     */
    public boolean allowPerRequestRedirectUris()
    {
        @Nullable Boolean value = get("allowPerRequestRedirectUris");
        return value == null ? false : value;
    }

    public @Nullable String getBackchannelTokenDeliveryMode()
    {
        return get("cibaDeliveryMode");
    }

    /**
     * No method in this class writes sectorIdentifier.
     */
    public @Nullable String getSectorIdentifier()
    {
        return get("sectorIdentifier");
    }

    public @Nullable String getJwksUri()
    {
        return get("jwksUri");
    }

    /**
     * Returns a wildcard map although withJwks takes Map<String, Object>, so callers must not
     * assume the key type when reading.
     */
    public @Nullable Map<?, ?> getJwks()
    {
        return get("jwks");
    }

    public @Nullable String getRequestObjectSigningAlg()
    {
        return get("requestObjectSigningAlg");
    }

    public @Nullable String getTemplateArea()
    {
        return get("templateArea");
    }
}
