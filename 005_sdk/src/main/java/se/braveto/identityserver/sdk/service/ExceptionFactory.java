package se.braveto.identityserver.sdk.service;

import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import se.braveto.identityserver.sdk.authorization.AuthorizationErrorMessage;
import se.braveto.identityserver.sdk.config.ConfigurationScope;
import se.braveto.identityserver.sdk.errors.ErrorCode;
import se.braveto.identityserver.sdk.http.RedirectStatusCode;
import se.braveto.identityserver.sdk.web.alerts.ErrorMessage;

/**
 * Scoped to configuration, so each configured component gets its own factory instance.
 */
@ConfigurationScope
public interface ExceptionFactory
{
    /**
     * Each method returns the exception rather than throwing it; callers write throw
     * factory.forbiddenException(...) so the compiler sees the path end.
     */
    RuntimeException forbiddenException(ErrorCode errorCode);

    RuntimeException forbiddenException(ErrorCode errorCode, String message);

    /**
     * Creates an exception with a list of {@link se.braveto.identityserver.sdk.authorization.AuthorizationErrorMessage}
     * which will be used when generating the response.
     *
     * @param errorMessages the authorization error messages to create the response based upon
     * @return an instance of an authorization exception
     */
    RuntimeException authorizationException(Set<AuthorizationErrorMessage> errorMessages);

    /**
     * The overloads differ only in how much detail goes into the 401 response: message, then
     * authentication scheme.
     */
    RuntimeException unauthorizedException(ErrorCode errorCode);

    RuntimeException unauthorizedException(ErrorCode errorCode, String message);

    RuntimeException unauthorizedException(ErrorCode errorCode, String message, String scheme);

    /**
     * Create an exception response for responding if authentication fails.
     *
     * @param errorCode the error code for the request
     * @param message an error message describing the error
     * @param scheme the scheme used in the response
     * @param username the user name related to the failed authentication
     *
     * <code>throw _exceptionFactory.unauthorizedException(ErrorCode.INVALID_REQUEST, "Missing credentials",
     *                                                     "OAuth", clientId);</code>
     *
     * @return a RuntimeException of the statusCode 401 unauthorized
     */
    RuntimeException unauthorizedException(ErrorCode errorCode, String message, String scheme, String username);

    /**
     * Builds a 400 response exception for the given error code, with an optional message.
     */
    RuntimeException badRequestException(ErrorCode errorCode);

    RuntimeException badRequestException(ErrorCode errorCode, String message);

    /**
     * Builds a 500 response exception; the message overload adds detail.
     */
    RuntimeException internalServerException(ErrorCode errorCode);

    RuntimeException internalServerException(ErrorCode errorCode, String message);

    /**
     * Takes a message identifier rather than free text.
     */
    RuntimeException configurationException(String messageIdentifier);

    /**
     * Redirect overloads add a status code, query parameters and whether any fragment in the
     * location is kept.
     */
    RuntimeException redirectException(String location);

    RuntimeException redirectException(String location, RedirectStatusCode statusCode);

    RuntimeException redirectException(String location, RedirectStatusCode code, Map<String, Collection<String>> queries, boolean preserveFragment);

    /**
     * Same as the previous overload but with an already parsed URI as location.
     */
    RuntimeException redirectException(URI location, RedirectStatusCode code, Map<String, Collection<String>> queries, boolean preserveFragment);

    /**
     * Not-found and method-not-allowed have forms without an error code.
     */
    RuntimeException notFoundException();

    RuntimeException notFoundException(ErrorCode errorCode, String message);

    RuntimeException methodNotAllowed();

    RuntimeException methodNotAllowed(String message);

    /**
     * Each entry of messages describes one reason the content type could not be accepted.
     */
    RuntimeException contentTypeNotAcceptable(Collection<String> messages);

    RuntimeException serviceUnavailable();

    /**
     * Wraps a set of validation messages, so duplicates collapse into one entry.
     */
    RuntimeException requestValidationException(Set<ErrorMessage> errorMessages);

    RuntimeException templateNotFoundException(String name);

    RuntimeException externalServiceException(String message);

    /**
     * Deprecated since 9.0.0; kept only so existing callers still compile.
     */
    @Deprecated(since = "9.0.0")
    RuntimeException credentialManagerException(String message);
}
