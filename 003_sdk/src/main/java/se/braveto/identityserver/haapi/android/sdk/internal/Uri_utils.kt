/*
 * Builds an Origin from a URI; the port is -1 when the URI gives none.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

import java.net.URI

internal fun URI.origin(): Origin = Origin(scheme, host, port)
