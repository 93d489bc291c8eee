package se.braveto.identityserver.haapi.android.sdk

import java.net.HttpURLConnection
import java.net.URL

/**
 * Opens the connection for one request URL.
 */
interface ConnectionProvider : (URL) -> HttpURLConnection
