/*
 * Refreshes the token through the accessor's OAuth token manager, then closes the HAAPI manager
 * and clears the view model's accessor.
 */
package se.braveto.identityserver.haapi.android.ui.widget

import kotlin.coroutines.CoroutineContext

import se.braveto.identityserver.haapi.android.sdk.HaapiAccessor
import se.braveto.identityserver.haapi.android.sdk.models.oauth.TokenResponse

internal suspend fun HaapiFlowViewModel.refreshToken(
    accessor: HaapiAccessor,
    coroutineContext: CoroutineContext,
    token: String,
    additionalParameters: Map<String, String>
): TokenResponse {
    // If this call throws, the close and the clearing below are skipped.
    val result = accessor.oAuthTokenManager.refreshAccessToken(token, additionalParameters, coroutineContext)
    accessor.haapiManager.close()

    // The view model no longer points at the closed manager.
    this.accessor = null

    return result
}
