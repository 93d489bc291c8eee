/*
 * Declares a client that builds requests for a URI and exposes its scheme and an optional cookie
 * manager. It also defines redirect and protocol-version options.
 */
package se.braveto.identityserver.sdk.service;

import java.net.CookieManager;
import java.net.URI;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.http.HttpRequest;

public interface HttpClient {

    String getScheme();

    @Nullable CookieManager cookieManager();

    HttpRequest.Builder request(URI uri);


    enum Redirect
    {
        ALWAYS, NEVER
    }

    enum Version
    {
        HTTP_1_1
    }

    /**
     * Unchecked wrapper that keeps the underlying cause.
     */
    class HttpClientException extends RuntimeException
    {
        public HttpClientException(String message, Throwable cause)
        {
            super(message, cause);
        }
    }
}
