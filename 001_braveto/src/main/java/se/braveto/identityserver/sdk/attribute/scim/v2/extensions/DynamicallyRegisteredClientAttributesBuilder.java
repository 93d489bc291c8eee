/*
 * Collects the attributes of a dynamically registered client by storing each value under a fixed
 * string key through the parent's with() method, and reads them back through get() with the same
 * keys. Setters return the builder so calls can be chained, and the self() override lets the
 * parent's own setters return this concrete type. A builder starts either empty or from existing
 * DynamicallyRegisteredClientAttributes, and in both cases the parent gets the same set of root
 * attribute names. Several keys differ from their method names, so a key renamed in a setter must
 * be renamed in the matching getter too.
 */
package se.braveto.identityserver.sdk.attribute.scim.v2.extensions;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.client.ClientAttributesBuilder;

public final class DynamicallyRegisteredClientAttributesBuilder extends
        ClientAttributesBuilder<DynamicallyRegisteredClientAttributesBuilder>
{
    /**
     * Immutable set of root attribute names passed to the parent in both constructors; Set.of
     * throws at class initialization if a name is listed twice.
     */
    private static final Set<String> ROOT_ATTRIBUTES = Set.of(
            "id", "clientId", "clientSecret", "instanceOfClient", "initialClient",
            "authenticatedUser", "status", "scope", "redirectUris", "grantTypes",
            "attributes");

    public DynamicallyRegisteredClientAttributesBuilder()
    {
        super(ROOT_ATTRIBUTES);
    }

    public DynamicallyRegisteredClientAttributesBuilder(DynamicallyRegisteredClientAttributes clientAttributes)
    {
        super(ROOT_ATTRIBUTES, clientAttributes);
    }

    /**
     * Gives the generic parent a typed reference to this builder, so setters inherited from
     * ClientAttributesBuilder return DynamicallyRegisteredClientAttributesBuilder and chaining can
     * continue into the setters declared here.
     */
    @Override
    protected DynamicallyRegisteredClientAttributesBuilder self()
    {
        return this;
    }

    /**
     * Writes the client id under "id" first and then hands it to the parent's withClientId, so
     * both see the same value and the chain still returns this builder.
     */
    @Override
    public DynamicallyRegisteredClientAttributesBuilder withClientId(String clientId)
    {
        with("id", clientId);

        return super.withClientId(clientId);
    }

    public DynamicallyRegisteredClientAttributesBuilder withInstanceOfClient(String clientId)
    {
        return with("instanceOfClient", clientId);
    }

    public DynamicallyRegisteredClientAttributesBuilder withInitialClient(String clientId)
    {
        return with("initialClient", clientId);
    }

    /**
     * Set the authentication method that was used by the client that registered this client.
     *
     * @param registeringClientAuthenticationMethod the authentication method used by the client that registered this
     * client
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
        return this;
    }

    public DynamicallyRegisteredClientAttributesBuilder withAllowScopeDeselection(Boolean allowScopeDeselection)
    {
        return with("allowScopeDeselection", allowScopeDeselection);
    }

    /**
     * Stored under "isOnlyConsentors", not "onlyConsentors"; no getter in this class reads that
     * key.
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

    /**
     * Stored under "allowedPostLogoutRedirectUris", the key that getAllowedPostLogoutRedirectUris
     * reads back.
     */
    public DynamicallyRegisteredClientAttributesBuilder withPostLogoutRedirectUris(Collection<String> uris)
    {
        return with("allowedPostLogoutRedirectUris", uris);
    }

    public DynamicallyRegisteredClientAttributesBuilder withFrontchannelLogoutUri(String logoutUri)
    {
        return with("frontChannelLogoutUri", logoutUri);
    }

    public DynamicallyRegisteredClientAttributesBuilder withBackchannelLogoutUri(String logoutUri)
    {
        return with("backChannelLogoutUri", logoutUri);
    }

    /**
     * The backchannel setters store their values under "ciba"-prefixed keys;
     * getBackchannelTokenDeliveryMode reads "cibaDeliveryMode", so the two keys must stay
     * identical.
     */
    public DynamicallyRegisteredClientAttributesBuilder withBackchannelTokenDeliveryMode(String tokenDeliveryMode)
    {
        return with("cibaDeliveryMode", tokenDeliveryMode);
    }

    public DynamicallyRegisteredClientAttributesBuilder withBackchannelClientNotificationEndpoint(String notificationEndpoint)
    {
        return with("cibaNotificationEndpoint", notificationEndpoint);
    }

    public DynamicallyRegisteredClientAttributesBuilder withBackchannelAuthenticationRequestSigningAlg(String signingAlg)
    {
        return with("cibaRequestSigningAlg", signingAlg);
    }

    public DynamicallyRegisteredClientAttributesBuilder withBackchannelUserCodeParameter(@Nullable Boolean userCodeParameter)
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

    /**
     * The userInfo and idToken algorithm setters use shortened keys, for example
     * "idTokenEncryptionKeyAlg" for the encrypted response alg; the getters below read the same
     * keys, so a key changed here must change there as well.
     */
    public DynamicallyRegisteredClientAttributesBuilder withUserInfoSignedResponseAlg(String responseAlg)
    {
        return with("userInfoSigningAlg", responseAlg);
    }

    public DynamicallyRegisteredClientAttributesBuilder withIdTokenSignedResponseAlg(String responseAlg)
    {
        return with("idTokenSigningAlg", responseAlg);
    }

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
     * Only the subject DN has a setter here; the other TLS subject keys checked by
     * isMutualTlsConfigured are not written anywhere in this class.
     */
    public DynamicallyRegisteredClientAttributesBuilder withTlsClientAuthDn(String tlsClientAuthDn)
    {
        return with("tlsClientAuthSubjectDn", tlsClientAuthDn);
    }

    /**
     * True as soon as any one of the five TLS subject entries is non-null; a builder with only a
     * subject DN set returns true, and one with none of them set returns false.
     */
    public boolean isMutualTlsConfigured()
    {
        return getTlsClientAuthDn() != null
               || getTlsClientAuthIpAddress() != null
               || getTlsClientAuthEmail() != null
               || getTlsClientAuthUri() != null
               || getTlsClientAuthDns() != null;
    }

    @Nullable
    public String getTlsClientAuthDn()
    {
        return get("tlsClientAuthSubjectDn");
    }

    @Nullable
    public String getTlsClientAuthDns()
    {
        return get("tlsClientAuthSubjectDns");
    }

    @Nullable
    public String getTlsClientAuthUri()
    {
        return get("tlsClientAuthSubjectUri");
    }

    @Nullable
    public String getTlsClientAuthEmail()
    {
        return get("tlsClientAuthSubjectEmail");
    }

    @Nullable
    public String getTlsClientAuthIpAddress()
    {
        return get("tlsClientAuthSubjectIpAddress");
    }

    /**
     * tokenEndpointAuthMethod, tokenEndpointAuthSigningAlg and sectorIdentifier are read in this
     * class but have no setter in it.
     */
    @Nullable
    public String getTokenEndpointAuthMethod()
    {
        return get("tokenEndpointAuthMethod");
    }

    @Nullable
    public String getTokenEndpointAuthSigningAlg()
    {
        return get("tokenEndpointAuthSigningAlg");
    }

    @Nullable
    public String getUserInfoSigningAlg()
    {
        return get("userInfoSigningAlg");
    }

    @Nullable
    public String getIdTokenSignedResponseAlg()
    {
        return get("idTokenSigningAlg");
    }

    @Nullable
    public String getIdTokenEncryptionAlg()
    {
        return get("idTokenEncryptionKeyAlg");
    }

    @Nullable
    public String getIdTokenEncryptionEnc()
    {
        return get("idTokenEncryptionContentAlg");
    }

    @Nullable
    public Collection<String> getAllowedPostLogoutRedirectUris()
    {
        return get("allowedPostLogoutRedirectUris");
    }

    /**
     * Maps an absent entry to OptionalLong.empty() rather than null; a stored 3600 comes back as
     * OptionalLong.of(3600).
     */
    public OptionalLong getDefaultMaxAge()
    {
        @Nullable Long value = get("defaultMaxAge");

        return value == null ? OptionalLong.empty() : OptionalLong.of(value);
    }

    @Nullable
    public Collection<String> getAuthenticatorFilters()
    {
        return get("authenticatorFilters");
    }

    @Nullable
    public Collection<String> getGrantTypes()
    {
        return get("grantTypes");
    }

    @Nullable
    public String getAuthorizationSignedResponseAlg()
    {
        return get("authorizationSignedResponseAlg");
    }

    public boolean allowPerRequestRedirectUris()
    {
        @Nullable Boolean value = get("allowPerRequestRedirectUris");
        // A missing entry counts as false, so callers get a primitive without a null check; a
        // stored Boolean.TRUE returns true.
        return value == null ? false : value;
    }

    @Nullable
    public String getBackchannelTokenDeliveryMode()
    {
        return get("cibaDeliveryMode");
    }

    @Nullable
    public String getSectorIdentifier()
    {
        return get("sectorIdentifier");
    }

    @Nullable
    public String getJwksUri()
    {
        return get("jwksUri");
    }

    /**
     * Typed as Map<?, ?> while withJwks takes Map<String, Object>, so callers reading it back
     * cannot rely on the key type.
     */
    @Nullable
    public Map<?, ?> getJwks()
    {
        return get("jwks");
    }

    @Nullable
    public String getRequestObjectSigningAlg()
    {
        return get("requestObjectSigningAlg");
    }
}
