package se.braveto.identityserver.sdk.claims;

import java.util.Set;

import se.braveto.identityserver.sdk.attribute.Attributes;
import se.braveto.identityserver.sdk.attribute.AuthenticationAttributes;
import se.braveto.identityserver.sdk.data.authorization.ScopeValue;
import se.braveto.identityserver.sdk.oauth.OAuthClient;

/**
 * Provides the values of the claims that are issued to a client.
 */
public interface ClaimsProvider
{
    /**
     * Called with the requested claim attributes, the scopes, the user's authentication attributes
     * and the client; returns the claim values to issue.
     */
    Attributes getClaimValues(Set<RequestedClaimAttribute> requestedClaimAttributes, Set<ScopeValue> scopeValues,
                              AuthenticationAttributes userAuthenticationAttributes, OAuthClient client);
}
