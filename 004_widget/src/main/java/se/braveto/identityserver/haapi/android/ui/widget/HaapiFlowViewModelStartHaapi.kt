/*
 * Starts the flow by delegating to the accessor's HAAPI manager in the given coroutine context and
 * returns its response.
 */
package se.braveto.identityserver.haapi.android.ui.widget

import kotlin.coroutines.CoroutineContext

import se.braveto.identityserver.haapi.android.sdk.HaapiAccessor
import se.braveto.identityserver.haapi.android.sdk.models.HaapiResponse

internal suspend fun HaapiFlowViewModel.startHaapi(
    accessor: HaapiAccessor,
    coroutineContext: CoroutineContext
) : HaapiResponse {
    return accessor.haapiManager.start(coroutineContext)
}
