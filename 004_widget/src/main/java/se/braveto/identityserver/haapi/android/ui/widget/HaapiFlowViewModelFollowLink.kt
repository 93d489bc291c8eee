/*
 * Follows a link through the accessor's HAAPI manager in the supplied coroutine context and
 * returns the manager's response, leaving the view model's own state untouched.
 */
package se.braveto.identityserver.haapi.android.ui.widget

import kotlin.coroutines.CoroutineContext

import se.braveto.identityserver.haapi.android.sdk.HaapiAccessor
import se.braveto.identityserver.haapi.android.sdk.models.HaapiResponse
import se.braveto.identityserver.haapi.android.sdk.models.Link

internal suspend fun HaapiFlowViewModel.followLink(
    accessor: HaapiAccessor,
    coroutineContext: CoroutineContext,
    link: Link
) : HaapiResponse {
    return accessor.haapiManager.followLink(link, coroutineContext)
}
