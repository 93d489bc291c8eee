/*
 * Holds OAuth authorization request options and writes them onto a Uri.Builder as query
 * parameters, leaving out empty lists and a null nonce.
 */
package se.braveto.identityserver.haapi.android.sdk

import android.net.Uri

data class OAuthAuthorizationParameters(
    val scope: List<String> = emptyList(),
    val nonce: String? = null,
    val acrValues: List<String> = emptyList(),
    var extraRequestParameters: Map<String, String> = emptyMap()
) {
    internal fun appendTo(uriBuilder: Uri.Builder) {
        if (scope.isNotEmpty()) {
            // Scope values are joined with single spaces, e.g. listOf("openid", "profile") becomes
            // "openid profile".
            uriBuilder.appendQueryParameter("scope", scope.joinToString(" "))
        }
        if (nonce != null) {
            uriBuilder.appendQueryParameter("nonce", nonce)
        }
        if (acrValues.isNotEmpty()) {
            uriBuilder.appendQueryParameter("acr_values", acrValues.joinToString(" "))
        }
        // Extra parameters are appended after the standard ones, so a key such as "scope" here
        // adds a second entry rather than replacing the first.
        extraRequestParameters.forEach { (key, value) -> uriBuilder.appendQueryParameter(key, value) }
    }
}
