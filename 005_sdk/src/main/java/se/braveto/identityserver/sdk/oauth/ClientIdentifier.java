/*
 * Gives a client's id and a name that may be null.
 */
package se.braveto.identityserver.sdk.oauth;

import se.braveto.identityserver.sdk.Nullable;

/**
 * Identifies an OAuth client.
 */
public interface ClientIdentifier
{
    String getId();

    @Nullable
    String getName();
}
