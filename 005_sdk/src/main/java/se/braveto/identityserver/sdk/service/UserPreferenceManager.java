package se.braveto.identityserver.sdk.service;

import se.braveto.identityserver.sdk.Nullable;

/**
 * Allows persistent user preferences to be stored
 */
public interface UserPreferenceManager
{
    /**
     * Saves the given username in the users preferences
     *
     * @param username the username to store
     */
    void saveUsername(String username);

    /**
     * Get the previously stored username
     *
     * @return the username of the user or {@code null} if it could not be found
     */
    @Nullable
    String getUsername();

    /**
     * Locales are kept as one string; the format is left to the caller.
     */
    void saveLocales(String locales);

    /**
     * Null when no locales were stored before.
     */
    @Nullable
    String getLocales();
}
