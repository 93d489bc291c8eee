/*
 * Scheme, host and port of a URI, compared by value.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

internal data class Origin(val scheme: String, val host: String, val port: Int)
