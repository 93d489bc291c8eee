/*
 * Sends one request on an already opened connection and returns its status, headers, content type
 * and body. Credentials are applied to copies of the headers and parameters. The parameters become
 * a JSON or form-encoded body, and the response is read from whichever stream holds it. Error
 * statuses still come back as success results, and only thrown exceptions become failures. The
 * connection is always disconnected afterwards, so each connection serves a single call.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

import android.net.Uri
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import se.braveto.identityserver.haapi.android.sdk.HaapiManagerUnsupportedContentTypeException
import se.braveto.identityserver.haapi.android.sdk.toMapStringValues

internal suspend fun httpClientRequest(
    headers: Map<String, String>,
    parameters: Map<String, Any>,
    client: HttpClient,
    httpURLConnection: HttpURLConnection
): Result<HttpSuccess> {
    return try {
        val mutableHeaders = headers.toMutableMap()
        val mutableParams = parameters.toMutableMap()
        // The authentication method may add to the copied headers and parameters, so the caller's
        // maps stay unchanged.
        client.authenticationMethod?.applyCredentialsTo(
            httpURLConnection,
            mutableHeaders,
            mutableParams,
        )
        mutableHeaders.forEach { (key, value) ->
            httpURLConnection.setRequestProperty(key, value)
        }

        // A body is written only when there are parameters, which includes any added by the
        // credentials.
        if (mutableParams.isNotEmpty()) {
            // The encoding is chosen from the caller's original headers, not from the headers
            // after credentials were applied.
            val payload: ByteArray = when(headers["Content-Type"]) {
                "application/json" -> {
                    val jsonParameters = mutableParams.toMap().jsonObject()
                    jsonParameters.toString().toByteArray()
                }
                else -> {
                    // Form encoding needs string values; if the conversion gives null, the request
                    // fails with HaapiManagerUnsupportedContentTypeException.
                    val map = mutableParams
                        .toMapStringValues()

                    if (map != null) {
                        // For example, {a=1, b=x y} builds "?a=1&b=x%20y", and removing "?" leaves
                        // the form body "a=1&b=x%20y".
                        Uri.Builder().apply {
                            map.forEach { (key, value) -> appendQueryParameter(key, value) }
                        }.build().toString()
                            .replace("?", "")
                            .toByteArray()
                    } else {
                        throw HaapiManagerUnsupportedContentTypeException(
                            headers["Content-Type"] + " supports only have Map<String, String>"
                        )
                    }
                }
            }
            httpURLConnection.outputStream.write(payload)
        }
        // Reading the status code sends the request if it has not been sent yet, and waits for the
        // response.
        val responseCode = httpURLConnection.responseCode
        val headerFields = httpURLConnection.headerFields
        val contentType = httpURLConnection.safeContentType()
        // When the status is an error, the body is in errorStream: reading inputStream would throw
        // (FileNotFoundException on Android, an IOException for most codes on the JDK).
        val response = (httpURLConnection.errorStream ?: httpURLConnection.inputStream)
            .bufferedReader(Charsets.UTF_8).readText()
        val httpSuccess = HttpSuccess(responseCode, headerFields, contentType, response)
        client.httpSuccessInterceptor?.interceptHttpSuccess(httpSuccess)
        Result.success(httpSuccess)
    } catch (fileError: FileNotFoundException) {
        // Error statuses that still end up here read the body from the error stream
        val responseCode = httpURLConnection.responseCode
        val headerFields = httpURLConnection.headerFields
        val contentType = httpURLConnection.safeContentType()
        // When there is no error stream, the body is taken as an empty string.
        val response = httpURLConnection.errorStream?.bufferedReader(Charsets.UTF_8)?.readText() ?: ""
        val httpSuccess = HttpSuccess(responseCode, headerFields, contentType, response)
        client.httpSuccessInterceptor?.interceptHttpSuccess(httpSuccess)
        Result.success(httpSuccess)
    } catch (error: Exception) {
        Result.failure(error)
    } finally {
        // Runs on every path, including after a failure, so the connection cannot be reused after
        // this call.
        httpURLConnection.disconnect()
    }
}
