/*
 * Builds an Origin from a URI's scheme, host and port; port is -1 when the URI gives none.
 */
package se.braveto.identityserver.haapi.android.driver.internal

import java.net.URI

internal fun URI.origin(): Origin
{
    return Origin(scheme, host, port)
}
