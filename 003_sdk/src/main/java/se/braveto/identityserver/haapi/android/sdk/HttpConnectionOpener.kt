/*
 * Opens a connection to the given URL and casts it to HttpURLConnection, as a stateless
 * ConnectionProvider.
 */
package se.braveto.identityserver.haapi.android.sdk

import java.net.HttpURLConnection
import java.net.URL

private object HttpConnectionOpener: ConnectionProvider {
    override fun invoke(url: URL): HttpURLConnection {
        return url.openConnection() as HttpURLConnection
    }
}
