/*
 * Read-only settings for how a client's users authenticate: allowed front-channel and back-channel
 * authenticators, required claims, and optional overrides such as forced authentication,
 * freshness, locale and logout URIs.
 */
package se.braveto.identityserver.sdk.oauth.auth;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * How the users of a client authenticate.
 */
public interface UserAuthenticationConfig
{
    List<String> getAllowedAuthenticatorList();

    List<String> getAllowedBackchannelAuthenticatorList();

    Set<String> getRequiredClaims();

    String getContextInfo();

    Optional<String> getTemplateArea();

    Optional<Boolean> getForceAuthn();

    Optional<Long> getFreshness();

    Optional<String> getLocale();

    Set<String> getAuthenticatorFilters();

    Optional<String> getFrontChannelLogoutUri();

    Optional<String> getBackChannelLogoutUri();

    Optional<String> getHttpClient();

    /**
     * Allowed post-logout redirect targets are offered both as strings and as URI objects.
     */
    Set<String> getAllowedPostLogoutRedirectUriStrings();

    Set<URI> getAllowedPostLogoutRedirectUris();
}
