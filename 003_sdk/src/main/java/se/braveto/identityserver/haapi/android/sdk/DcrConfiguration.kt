/*
 * Holds a template client ID, registration endpoint URI and Android Context.
 */
package se.braveto.identityserver.haapi.android.sdk

import android.content.Context
import java.net.URI

data class DcrConfiguration(val templateClientId: String, val clientRegistrationEndpointUri: URI, val context: Context)
