package se.braveto.identityserver.sdk.service;

import java.net.CookieManager;
import java.util.Collection;
import java.util.Map;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.http.HttpRequest;

/**
 * This interface exposes methods to construct URIs and add query parameters to them.
 *
 */
public interface WebServiceClient {

    /**
     * Sets a path to an existing WebServiceClient instance.
     *
     * @return a {@link WebServiceClient} instance with added path data
     */
    WebServiceClient withPath(String path);

    /**
     * Sets the fragment of the target URI.
     *
     * @param fragment the fragment to set to the target URI
     * @return a WebServiceClient instance with an added fragment value
     */
    WebServiceClient withFragment(String fragment);

    /**
     * Sets the query of the target URI.
     *
     * @param query the query to set to the target URI
     * @return a WebServiceClient instance with an added query value
     */
    WebServiceClient withQuery(@Nullable String query);

    /**
     * Sets the query of the target URI.
     */
    WebServiceClient withQueries(Map<String, Collection<String>> queries);

    /**
     * Override the host
     *
     * @param host the host to use for the target URI
     * @return a {@link WebServiceClient} instance with an added host data
     */
    WebServiceClient withHost(String host);

    /**
     * Returns a new request ({@link se.braveto.identityserver.sdk.http.HttpRequest}).
     *
     * @return a new Request instance
     */
    HttpRequest.Builder request();

    /**
     * Gets optionally a cookie manager to use cookies during the lifetime of the WebServiceClient.
     *
     * @return the optional cookie manager.
     */
    @Nullable
    CookieManager cookieManager();

    /**
     * Unchecked, so callers of the builder methods above need not declare it; the two constructors
     * differ only in whether a cause is kept.
     */
    class WebServiceClientException extends RuntimeException {
        /**
         * Use when there is no underlying exception to attach.
         */
        public WebServiceClientException(String message) {
            super(message);
        }
        /**
         * Keeps the underlying exception as the cause so its stack trace is not lost.
         */
        public WebServiceClientException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
