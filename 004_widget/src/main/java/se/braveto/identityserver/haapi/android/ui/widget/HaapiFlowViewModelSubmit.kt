/*
 * Submits a form action with its parameter values through the accessor's HAAPI manager, running in
 * the supplied coroutine context, and returns the manager's response.
 */
package se.braveto.identityserver.haapi.android.ui.widget

import kotlin.coroutines.CoroutineContext

import se.braveto.identityserver.haapi.android.sdk.HaapiAccessor
import se.braveto.identityserver.haapi.android.sdk.models.HaapiResponse
import se.braveto.identityserver.haapi.android.sdk.models.actions.FormActionModel

internal suspend fun HaapiFlowViewModel.submit(
    accessor: HaapiAccessor,
    coroutineContext: CoroutineContext,
    form: FormActionModel,
    parameters: Map<String, Any>
) : HaapiResponse {
    return accessor.haapiManager.submitForm(form, parameters, coroutineContext)
}
