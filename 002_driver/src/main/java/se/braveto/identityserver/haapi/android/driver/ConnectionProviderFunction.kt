package se.braveto.identityserver.haapi.android.driver

import java.net.HttpURLConnection
import java.net.URL

/**
 * Adapter that provides an HttpURLConnection for a URL.
 */
internal fun interface ConnectionProviderFunction: (URL) -> HttpURLConnection
