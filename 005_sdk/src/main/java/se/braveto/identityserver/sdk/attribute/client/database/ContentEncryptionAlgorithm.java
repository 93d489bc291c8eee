/*
 * Lists JWE content encryption algorithms; each constant's algorithm name replaces underscores
 * with hyphens, so A128CBC_HS256 gives "A128CBC-HS256". of returns null for a null value. It then
 * parses by strategy: STRICT needs the exact constant name, LENIENT upper-cases first, and
 * IGNORE_ON_ERROR does the same but returns null for an unknown name.
 */
package se.braveto.identityserver.sdk.attribute.client.database;

import java.util.Locale;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.AttributeContainer;

public enum ContentEncryptionAlgorithm
{
    A128CBC_HS256, A192CBC_HS384, A256CBC_HS512, A128GCM, A192GCM, A256GCM;

    private final String _algorithmName = name().replaceAll("_", "-");

    public static @Nullable ContentEncryptionAlgorithm of(@Nullable String value,
                                                          AttributeContainer.TypeConversionStrategy strategy) {
        if (value == null)
        {
            return null;
        }

        return switch (strategy) {
            case IGNORE_ON_ERROR ->
            {
                try
                {
                    yield ofLenient(value);
                }
                catch (IllegalArgumentException e)
                {
                    yield null;
                }
            }
            case LENIENT -> ofLenient(value);
            case STRICT -> ContentEncryptionAlgorithm.valueOf(value);
        };
    }

    private static ContentEncryptionAlgorithm ofLenient(String value)
    {
        // Upper-casing with Locale.ROOT accepts "a128gcm", but "A128CBC-HS256" still fails,
        // because valueOf expects underscores.
        return ContentEncryptionAlgorithm.valueOf(value.toUpperCase(Locale.ROOT));
    }

    public String getAlgorithmName()
    {
        return _algorithmName;
    }

}
