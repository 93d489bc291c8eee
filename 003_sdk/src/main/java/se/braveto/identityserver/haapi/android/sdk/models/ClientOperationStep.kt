/*
 * Sealed marker for responses whose client operation is described by an action model.
 */
package se.braveto.identityserver.haapi.android.sdk.models

import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel

sealed interface ClientOperationStep : HaapiResponse {
    val actionModel: ClientOperationActionModel
}
