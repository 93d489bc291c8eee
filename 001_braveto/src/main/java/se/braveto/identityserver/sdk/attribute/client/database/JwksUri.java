package se.braveto.identityserver.sdk.attribute.client.database;

import se.braveto.identityserver.sdk.Nullable;

/**
 * A JSON Web Key Set (JWKS) URI.
 *
 * @param uri          The URI of the JSON Web Key Set (JWKS).
 * @param httpClientId The ID of the HTTP client that should be used to retrieve the JWKS. Can be null.
 */
public record JwksUri(String uri, @Nullable String httpClientId) {

    /**
     * Overridden only to carry the nullability annotation on the accessor; the value returned is
     * the stored component.
     */
    @Nullable
    public String httpClientId() {
        return httpClientId;
    }
}
