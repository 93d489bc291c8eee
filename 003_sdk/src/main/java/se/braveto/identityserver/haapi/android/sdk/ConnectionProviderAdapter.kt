/*
 * Adapts a Java Function from URL to any value into a ConnectionProvider by casting each result to
 * HttpURLConnection.
 */
package se.braveto.identityserver.haapi.android.sdk

import java.net.HttpURLConnection
import java.net.URL

internal class ConnectionProviderAdapter(private val _connectionProvider: java.util.function.Function<URL, *>) : ConnectionProvider {
    override fun invoke(url: URL): HttpURLConnection {
        return _connectionProvider.apply(url) as HttpURLConnection
    }
}
