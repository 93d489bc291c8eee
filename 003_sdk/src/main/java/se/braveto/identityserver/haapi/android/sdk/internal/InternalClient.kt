/*
 * Performs blocking HTTP GET and form-encoded POST requests over connections from the injected
 * provider, and returns the response body as UTF-8 text. Each call opens one connection, sets the
 * headers and sends the request. It throws UnexpectedTokenAccessException unless the status is
 * exactly 200 and the Content-Type starts with application/json. The connection is disconnected in
 * a finally block, whether the call returns or throws.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

import se.braveto.identityserver.haapi.android.sdk.UnexpectedTokenAccessException
import java.net.HttpURLConnection
import java.net.URL

class InternalClient internal constructor(private val provider: (URL) -> HttpURLConnection) {

    fun getString(url: URL, headers: Sequence<Pair<String, String>> = emptySequence()) =
        with(provider(url)) {
            try {
                headers.forEach { (name, value) -> setRequestProperty(name, value) }

                connect()
                // Any status other than exactly 200, such as 201 or 204, is rejected before the
                // body is read.
                if (responseCode != 200) {
                    throw UnexpectedTokenAccessException("Challenge response has status '$responseCode', expected 200")
                }
                // A missing header yields null, and null != true, so it is rejected;
                // 'application/json; charset=utf-8' passes the prefix check.
                if (getHeaderField("Content-Type")?.startsWith("application/json") != true) {
                    throw UnexpectedTokenAccessException(
                        "Challenge response has content-type '${getHeaderField("Content-Type")}', expected 'application/json'"
                    )
                }
                inputStream.getStringFrom()
            } finally {
                disconnect()
            }
        }

    fun postAndGetString(
        url: URL,
        headers: Sequence<Pair<String, String>> = emptySequence(),
        form: Sequence<Pair<String, String>>
    ) =
        with(provider(url)) {
            try {
                requestMethod = "POST"
                doOutput = true

                headers.forEach { (name, value) -> setRequestProperty(name, value) }

                // The form body is written before responseCode is read, because the request is
                // sent once the response is needed.
                form.writeFormEncoded(outputStream)

                connect()
                if (responseCode != 200) {
                    throw UnexpectedTokenAccessException("Challenge-reply response has status '$responseCode', expected 200")
                }
                if (getHeaderField("Content-Type")?.startsWith("application/json") != true) {
                    throw UnexpectedTokenAccessException("Challenge-reply response has content-type '${getHeaderField("Content-Type")}', expected 'application/json'")
                }
                inputStream.getStringFrom()
            } finally {
                disconnect()
            }
        }
}
