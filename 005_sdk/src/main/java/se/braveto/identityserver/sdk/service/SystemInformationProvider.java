package se.braveto.identityserver.sdk.service;

import java.net.URI;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.config.ConfigurationScope;

/**
 * This interface provides access to system information to be consumed by various plugins.
 */
@ConfigurationScope
public interface SystemInformationProvider
{
    /**
     * Returns the entity ID of this {@code IdentityServer}. This ID can be used as a reference
     * to this {@code IdentityServer}'s components.
     *
     * @return the entity ID of this {@code IdentityServer}.
     */
    String getEntityId();

    /**
     * @return the URI of the system
     * @deprecated Use {@link SystemInformationProvider#getEnvironmentBaseUri()} instead.
     */
    @Deprecated
    @Nullable
    URI getBaseUri();

    /**
     * Name of the zone this server runs in.
     */
    String getZone();

    /**
     * @return the URI of the environment
     */
    @Nullable
    URI getEnvironmentBaseUri();
}
