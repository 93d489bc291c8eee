package se.braveto.identityserver.sdk.datasource;

import se.braveto.identityserver.sdk.Nullable;

/**
 * Nonces are simple cryptographic constructs that are used with request or responses to prevent replay of any intercepted messages.
 *
 * <p>
 * Stores and fetches them for validation purposes
 */
public interface NonceDataAccessProvider extends DataAccessProvider
{
    /**
     * Gets a stored nonce value from the data store
     *
     * @param key the identifier by which the nonce is stored
     * @return the nonce value
     */
    @Nullable
    String get(String key);

    /**
     * Saves a nonce value to the data store with an identifier
     *
     * @param key        the identifier of the stored cached object
     * @param valueJwt   the nonce value to cache
     * @param ttlMinutes the time before the cached object expires
     */
    void save(String key, String valueJwt, long regTime, long ttlMinutes);

    /**
     * Removes a previously stored nonce value from the data store
     *
     * @param key the identifier of the stored cached object
     */
    void consume(String key, long iat);
}
