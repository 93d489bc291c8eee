package se.braveto.identityserver.sdk.data;

import java.security.KeyStore;

import se.braveto.identityserver.sdk.Nullable;

/**
 * This is the common interface for all stores that hold keys, certificates or both.
 */
public interface CryptoStore
{
    /**
     * Implementations expose their content as a java.security.KeyStore, with the alias and an
     * optional password for reading entries from it.
     */
    interface ExportableAsKeyStore extends CryptoStore
    {
        String getKeyStoreAlias();

        @Nullable
        char[] getKeyStorePassword();

        KeyStore getAsKeyStore();
    }
}
