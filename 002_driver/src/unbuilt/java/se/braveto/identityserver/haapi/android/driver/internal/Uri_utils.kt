/*
 * Copies a URI's scheme, host and port into an Origin.
 */
package se.braveto.identityserver.haapi.android.driver.internal

import java.net.URI

internal fun URI.origin(): Origin
{
    val scheme = this.scheme

    val host = this.host

    // java.net.URI gives port -1 when none is set, and null scheme or host when absent.
    return Origin(
        scheme = scheme,
        host = host,
        port = port
    )
}
