/*
 * Helpers for HTTP exchanges: bodies parse to JSON with an empty-object fallback, streams read as
 * UTF-8 text, name/value pairs write as a form body, and the DPoP-Nonce header is matched in any
 * case.
 */
package se.braveto.identityserver.haapi.android.driver.internal

import org.json.JSONException
import org.json.JSONObject
import java.io.InputStream
import java.io.OutputStream
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

internal val UTF_8 = StandardCharsets.UTF_8

private val EMPTY_JSON = JSONObject("{}")

internal fun String.toJson(): JSONObject {
    return try {
        JSONObject(this)
    } catch (ignored: JSONException) {
        // Malformed or empty text yields this one shared object, so mutating a result would alter
        // every later fallback.
        EMPTY_JSON
    }
}

internal fun InputStream.getStringFrom(): String {
    return this.bufferedReader(UTF_8).use { it.readText() }
}

internal fun Sequence<Pair<String, String>>.writeFormEncoded(outputStream: OutputStream) {
    outputStream.bufferedWriter(UTF_8).use {
        // Pairs join with &, each part UTF-8 percent-encoded: ("a b", "x&y") writes a+b=x%26y.
        it.append(this.joinToString(separator = "&", transform = { (name, value) ->
            "${URLEncoder.encode(name, UTF_8.name())}=${
                URLEncoder.encode(
                    value, UTF_8.name()
                )
            }"
        }
        ))
    }
}

internal fun Map<String, List<String>>.dpopNonce(): String? {
    return header("DPoP-Nonce")
}

/**
 * The first value of a header, its name matched in any case: the JDK's header map keeps the
 * server's spelling.
 */
internal fun Map<String, List<String>>.header(name: String): String? =
    entries.firstOrNull { name.equals(it.key, ignoreCase = true) }?.value?.firstOrNull()
