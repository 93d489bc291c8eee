/*
 * Turns low-level network failures into the driver's retryable exceptions with fixed error codes
 * and texts. Each nested case passes RetryCondition.Now and the error "unexpected_exception" to
 * IdsvrHaapiException.Retryable. Each also adds its own description, a message embedding the
 * wrapped throwable's message, and that throwable as cause.
 */
package se.braveto.identityserver.haapi.android.driver.internal

import kotlinx.parcelize.Parcelize

import se.braveto.identityserver.haapi.android.driver.IdsvrHaapiException
import se.braveto.identityserver.haapi.android.driver.RetryCondition

/**
 * Overrides the base properties so each subclass's fixed texts reach IdsvrHaapiException.Retryable
 * unchanged.
 */
internal abstract class HttpClientRetryableException(
    condition: RetryCondition,
    override val error: String,
    override val errorDescription: String?,
    override val message: String,
    override val cause: Throwable?,
) : IdsvrHaapiException.Retryable(condition, error, errorDescription, message, cause) {
    /**
     * Covers a connection that opened but whose stream broke before a full response arrived; a
     * null throwable message is written as "null".
     */
    @Parcelize
    internal class SocketStreamInterruptionException(
        val throwable: Throwable
    ) : HttpClientRetryableException(
        RetryCondition.Now,
        error = "unexpected_exception",
        errorDescription = "A connection to the server was established but the stream was interrupted before a complete response could be received.",
        message = "Connection established, but the stream was interrupted while waiting for response. Error: ${throwable.message}",
        cause = throwable,
    )

    /**
     * Covers failing to reach the host at all.
     */
    @Parcelize
    internal class HostConnectionException(
        val throwable: Throwable
    ) : HttpClientRetryableException(
        RetryCondition.Now,
        error = "unexpected_exception",
        errorDescription = "Failed to connect to the server host. This may be due to network issues or incorrect server address.",
        message = "Failed to connect to server host. Error: ${throwable.message}",
        cause = throwable,
    )

    /**
     * Keeps the response code and headers beside the wrapped exception; a null location is
     * rendered as "null" in the message.
     */
    @Parcelize
    internal class HttpRetryException(
        val responseCode: Int,
        val headers: Map<String, List<String>>,
        val throwable: java.net.HttpRetryException,
    ) : HttpClientRetryableException(
        RetryCondition.Now,
        error = "unexpected_exception",
        errorDescription = "HTTP retryable error occurred. This may be due to server-side issues.",
        message = "HTTP retryable error. Location: ${throwable.location} Error: ${throwable.message}",
        cause = throwable,
    )
}
