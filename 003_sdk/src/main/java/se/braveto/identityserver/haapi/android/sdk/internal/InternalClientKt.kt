/*
 * Shared UTF-8 helpers that read a whole stream into a string and write name/value pairs as an
 * ampersand-joined, URL-encoded form body.
 */
@file:JvmName("InternalClientKt")

package se.braveto.identityserver.haapi.android.sdk.internal

import java.io.InputStream
import java.io.OutputStream
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

internal val UTF_8 = StandardCharsets.UTF_8

internal fun InputStream.getStringFrom() = bufferedReader(UTF_8).use { br -> br.readText() }

internal fun Sequence<Pair<String, String>>.writeFormEncoded(outputStream: OutputStream) {
    // Closing the writer through use also closes the output stream, which ends the request body.
    outputStream.bufferedWriter(UTF_8).use { bw ->
        bw.append(joinToString("&") { (name, value) ->
            "${URLEncoder.encode(name, UTF_8.name())}=${URLEncoder.encode(value, UTF_8.name())}"
        })
    }
}
