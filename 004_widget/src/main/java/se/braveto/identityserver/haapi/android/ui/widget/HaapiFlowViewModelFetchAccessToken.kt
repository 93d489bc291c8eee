/*
 * Exchanges an authorization code, with any extra parameters, for a token response through the
 * accessor's OAuth token manager, running in the supplied coroutine context.
 */
package se.braveto.identityserver.haapi.android.ui.widget

import kotlin.coroutines.CoroutineContext

import se.braveto.identityserver.haapi.android.sdk.HaapiAccessor
import se.braveto.identityserver.haapi.android.sdk.models.oauth.TokenResponse

internal suspend fun HaapiFlowViewModel.fetchAccessToken(
    accessor: HaapiAccessor,
    coroutineContext: CoroutineContext,
    authorizationCode: String,
    additionalParameters: Map<String, String>
) : TokenResponse {
    return accessor.oAuthTokenManager.fetchAccessToken(authorizationCode, additionalParameters, coroutineContext)
}
