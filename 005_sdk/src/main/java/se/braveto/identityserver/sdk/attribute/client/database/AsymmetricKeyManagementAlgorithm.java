package se.braveto.identityserver.sdk.attribute.client.database;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.AttributeContainer;

/**
 * The asymmetric JWE key management algorithms ("alg", RFC 7518 4.1) a client may use; the sibling of
 * {@link ContentEncryptionAlgorithm}.
 */
public enum AsymmetricKeyManagementAlgorithm
{
    /**
     * Each constant carries its JWE name. of accepts either that name or the constant name, e.g.
     * "RSA-OAEP-256" or "RSA_OAEP_256".
     */
    RSA_OAEP("RSA-OAEP"), RSA_OAEP_256("RSA-OAEP-256"), ECDH_ES("ECDH-ES"), ECDH_ES_A128KW("ECDH-ES+A128KW"),
    ECDH_ES_A192KW("ECDH-ES+A192KW"), ECDH_ES_A256KW("ECDH-ES+A256KW");

    private final String _algorithmName;

    AsymmetricKeyManagementAlgorithm(String algorithmName)
    {
        _algorithmName = algorithmName;
    }

    /**
     * Matches the algorithm name or the constant name; STRICT only exactly, LENIENT ignoring case, and
     * IGNORE_ON_ERROR turns a failure into null. A null input is always null.
     *
     * @throws IllegalArgumentException if the value matches no algorithm, unless IGNORE_ON_ERROR
     */
    public static @Nullable AsymmetricKeyManagementAlgorithm of(@Nullable String value,
                                                                AttributeContainer.TypeConversionStrategy strategy)
    {
        if (value == null)
        {
            return null;
        }

        for (AsymmetricKeyManagementAlgorithm algorithm : values())
        {
            // LENIENT and IGNORE_ON_ERROR both match ignoring case, so "rsa-oaep" finds RSA_OAEP
            // under either one.
            boolean strict = strategy == AttributeContainer.TypeConversionStrategy.STRICT;
            if (strict ? value.equals(algorithm._algorithmName) || value.equals(algorithm.name())
                    : value.equalsIgnoreCase(algorithm._algorithmName) || value.equalsIgnoreCase(algorithm.name()))
            {
                return algorithm;
            }
        }

        if (strategy == AttributeContainer.TypeConversionStrategy.IGNORE_ON_ERROR)
        {
            return null;
        }

        // LENIENT also throws for an unknown name. Only IGNORE_ON_ERROR gives null.
        throw new IllegalArgumentException("Unknown key management algorithm: " + value);
    }

    public String getAlgorithmName()
    {
        return _algorithmName;
    }
}
