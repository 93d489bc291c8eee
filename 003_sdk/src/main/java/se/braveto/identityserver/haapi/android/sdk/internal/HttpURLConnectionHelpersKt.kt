/*
 * Gives a connection a five-second connect timeout when its connect timeout is still zero, which
 * means no limit.
 */
@file:JvmName("HttpURLConnectionHelpersKt")

package se.braveto.identityserver.haapi.android.sdk.internal

import java.net.HttpURLConnection
import java.time.Duration

internal val DEFAULT_CONNECT_TIMEOUT = Duration.ofSeconds(5)

internal fun HttpURLConnection.adjustTimeout() {
    if (connectTimeout == 0) {
        connectTimeout = DEFAULT_CONNECT_TIMEOUT.toMillis().toInt()
    }
}
