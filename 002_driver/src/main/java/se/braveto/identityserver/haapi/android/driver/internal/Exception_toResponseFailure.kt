/*
 * Turns an exception raised during an HttpURLConnection request into an
 * HttpClient.Response.Failure, and sorts it by type into a retryable or an unrecoverable
 * throwable. The connection's URL, headers, status code and content type are read first through
 * wrappers that catch exceptions and fall back to defaults. Each branch logs under the HTTP tag
 * and fills error and errorDescription from the exception's cause and message, with fixed
 * fallbacks. Every branch leaves rawJsonString null.
 */
package se.braveto.identityserver.haapi.android.driver.internal

import java.io.EOFException
import java.io.FileNotFoundException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.HttpRetryException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.driver.IdsvrHaapiException
import se.braveto.identityserver.haapi.android.driver.internal.DriverFollowUpTag.HAAPI_DRIVER_HTTP

/**
 * Only the HttpRetryException branch checks this set. A listed code is retryable whatever the
 * headers say, while other 5xx codes also need a Retry-After header.
 */
private val HTTP_RETRYABLE_STATUS_CODES = setOf(
    408, // Request Timeout
    429, // Too Many Requests
    500, // Internal Server Error
    502, // Bad Gateway
    504  // Gateway Timeout
)

/**
 * The branches of the when are tried in order and the first match wins. That is why
 * FileNotFoundException, which is an IOException, is tested before the generic else branch.
 */
fun Exception.toResponseFailure(httpURLConnection: HttpURLConnection): HttpClient.Response.Failure {

    // All four values are read once, before branching, so the log and the Failure in each branch
    // see the same data. Reading them from a broken connection can throw, which is why the
    // wrappers exist.
    val safeUrl = httpURLConnection.safeUrl()
    val safeHeaders = httpURLConnection.safeHeaders()
    val safeResponseCode = httpURLConnection.safeResponseCode()
    val safeContentType = httpURLConnection.safeContentType()

    return when (this) {
        is FileNotFoundException -> {
            // HttpURLConnection throws FileNotFoundException when reading the body of a not-found
            // style response. An unreadable code (0) is reported as 404, while a readable one such
            // as 410 stays 410.
            val code = if (safeResponseCode == 0) 404 else safeResponseCode
            HaapiLogger.error(
                HttpClient::class.java,
                HAAPI_DRIVER_HTTP,
                this,
                "Fail to request: %s",
                mapOf(
                    "url" to safeUrl,
                    "responseCode" to code,
                    "responseHeaders" to safeHeaders,
                    "Content-Type" to safeContentType
                )
            )

            HttpClient.Response.Failure(
                responseCode = code,
                headerFields = safeHeaders,
                contentType = safeContentType,
                error = this.cause?.toString() ?: "Not Found",
                errorDescription = this.message ?: "Resource not found ($code)",
                rawJsonString = null,
                throwable = HttpClientUnrecoverableException.UnexpectedException(
                    "Request failed to $safeUrl", this
                )
            )
        }

        is SocketTimeoutException,
        is InterruptedIOException,
        is EOFException -> {
            // SocketTimeoutException is a subtype of InterruptedIOException, so all three types
            // get the same retryable outcome here.
            HaapiLogger.error(
                HttpClient::class.java,
                HAAPI_DRIVER_HTTP,
                this,
                "Network timeout: %s",
                mapOf("url" to safeUrl)
            )

            HttpClient.Response.Failure(
                responseCode = safeResponseCode,
                headerFields = safeHeaders,
                contentType = safeContentType,
                error = this.cause?.toString() ?: "Timeout",
                errorDescription = this.message ?: "Connection timed out",
                rawJsonString = null,
                throwable = HttpClientRetryableException.SocketStreamInterruptionException(this)
            )
        }

        is ConnectException,
        is NoRouteToHostException,
        is UnknownHostException -> {
            // Refused connections, unreachable routes and failed host lookups are all treated as
            // retryable.
            HaapiLogger.error(
                HttpClient::class.java,
                HAAPI_DRIVER_HTTP,
                this,
                "Connection error: %s",
                mapOf("url" to safeUrl)
            )

            HttpClient.Response.Failure(
                responseCode = safeResponseCode,
                headerFields = safeHeaders,
                contentType = safeContentType,
                error = this.cause?.toString() ?: "Connection Error",
                errorDescription = this.message ?: "Unable to connect to server",
                rawJsonString = null,
                throwable = HttpClientRetryableException.HostConnectionException(this)
            )
        }

        is HttpRetryException -> {
            HaapiLogger.error(
                HttpClient::class.java,
                HAAPI_DRIVER_HTTP,
                this,
                "HTTP retry error: %s",
                mapOf("url" to safeUrl, "location" to this.location)
            )

            // Examples: 429 is retryable through the set. 503 with a Retry-After header is
            // retryable through the second rule. 503 without that header, or 404, falls to the
            // unrecoverable case.
            val innerThrowable = when {
                HTTP_RETRYABLE_STATUS_CODES.contains(safeResponseCode) -> {
                    HttpClientRetryableException.HttpRetryException(
                        responseCode = safeResponseCode,
                        headers = safeHeaders,
                        throwable = this
                    )
                }

                // The set already covers 500, 502 and 504, so this rule only matters for the other
                // codes from 500 to 599.
                safeResponseCode in 500..599 && safeHeaders.header("Retry-After") != null -> {
                    HttpClientRetryableException.HttpRetryException(
                        responseCode = safeResponseCode,
                        headers = safeHeaders,
                        throwable = this
                    )
                }

                else -> {
                    HttpClientUnrecoverableException.UnexpectedException(
                        "HTTP retry error to $safeUrl", this
                    )
                }
            }

            HttpClient.Response.Failure(
                responseCode = safeResponseCode,
                headerFields = safeHeaders,
                contentType = safeContentType,
                error = this.localizedMessage ?: "HTTP Retry Error",
                errorDescription = this.message ?: "HTTP request requires retry to ${this.location}",
                rawJsonString = null,
                throwable = innerThrowable
            )
        }

        is SSLHandshakeException,
        is SSLException -> {
            // SSLHandshakeException is a subtype of SSLException. Neither is retried; both become
            // unrecoverable.
            HaapiLogger.error(
                HttpClient::class.java,
                HAAPI_DRIVER_HTTP,
                this,
                "SSL error: %s",
                mapOf("url" to safeUrl)
            )

            HttpClient.Response.Failure(
                responseCode = safeResponseCode,
                headerFields = safeHeaders,
                contentType = safeContentType,
                error = this.cause?.toString() ?: "SSL Error",
                errorDescription = this.message ?: "SSL handshake or protocol error",
                rawJsonString = null,
                throwable = HttpClientUnrecoverableException.UnexpectedException(
                    this.message ?: "SSL handshake or protocol error", this
                )
            )
        }

        else -> {
            // Unlike the named branches, this fallback uses empty strings rather than descriptive
            // text.
            val error = this.cause?.toString() ?: ""
            val errorDescription = this.message ?: ""
            HaapiLogger.error(
                HttpClient::class.java,
                HAAPI_DRIVER_HTTP,
                this,
                "Unexpected error: %s",
                mapOf(
                    "url" to safeUrl,
                    "responseCode" to safeResponseCode,
                    "responseHeaders" to safeHeaders,
                    "Content-Type" to safeContentType,
                    "error" to error,
                    "errorDescription" to errorDescription
                )
            )

            // An exception that is already an IdsvrHaapiException passes through unchanged, so its
            // own classification is kept. Anything else is wrapped as unexpected.
            val innerThrowable = this as? IdsvrHaapiException
                ?: HttpClientUnrecoverableException.UnexpectedException("Request failed to $safeUrl",
                    this)

            HttpClient.Response.Failure(
                responseCode = safeResponseCode,
                headerFields = safeHeaders,
                contentType = safeContentType,
                error = error,
                errorDescription = errorDescription,
                rawJsonString = null,
                throwable = innerThrowable
            )
        }
    }
}

private fun HttpURLConnection.safeUrl(): String {
    return try {
        // If this fails, "Unknown Url" appears in the logs and in the wrapped exception messages.
        this.url.toString()
    } catch (e: Exception) {
        "Unknown Url"
    }
}

private fun HttpURLConnection.safeHeaders(): Map<String, List<String>> {
    return try {
        this.headerFields
    } catch (e: Exception) {
        // With an empty map, the Retry-After check finds nothing, so a 5xx code outside the
        // retryable set becomes unrecoverable.
        emptyMap()
    }
}

private fun HttpURLConnection.safeResponseCode(): Int {
    return try {
        this.responseCode
    } catch (e: Exception) {
        // 0 means the code could not be read. 0 is neither in the retryable set nor in the range
        // 500 to 599, so an HttpRetryException with an unreadable code is unrecoverable, while the
        // FileNotFoundException branch turns 0 into 404.
        0
    }
}
