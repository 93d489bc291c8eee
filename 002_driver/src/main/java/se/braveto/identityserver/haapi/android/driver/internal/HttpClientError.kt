/*
 * Groups internal HTTP client failures into three exception cases; the unexpected case appends the
 * wrapped system exception to its message.
 */
package se.braveto.identityserver.haapi.android.driver.internal

internal sealed class HttpClientError(message: String) : RuntimeException(message) {
    class UnsupportedContentTypeException(msg: String) : HttpClientError(msg)
    class NoStreamDataException(msg: String) : HttpClientError(msg)
    class UnexpectedException(val systemException: Exception, msg: String) :
        HttpClientError("$msg -> $systemException")
}
