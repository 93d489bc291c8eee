package se.braveto.identityserver.sdk.data.authorization;

import java.util.Map;

/**
 * A delegation: what the owner allowed a client to do, as stored by a delegation data source.
 */
public interface Delegation
{
    String getId();

    /**
     * The subject of the user who delegated.
     */
    String getOwner();

    /**
     * The client that the owner allowed to act, see getOwner.
     */
    String getClientId();

    Map<String, Object> asMap();
}
