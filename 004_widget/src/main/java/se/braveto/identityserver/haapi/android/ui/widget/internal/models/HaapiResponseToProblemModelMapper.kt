/*
 * Builds a NoRoutes problem from a response, taking the title and the operation name from its
 * first client operation action.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import se.braveto.identityserver.haapi.android.sdk.models.HaapiRepresentation
import se.braveto.identityserver.haapi.android.sdk.models.HaapiResponse
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.ui.widget.models.UIModel

/**
 * Gives a client operation step the problem shown when no app can run its operation.
 */
internal class HaapiResponseToProblemModelMapper : Mapper<HaapiResponse, UIModel.Problem> {
    /**
     * A response that is not a representation, or that has no client operation, gives a null title
     * and the name client. With discriminator x the message reads "No app on this device can run
     * the x operation."
     */
    override fun map(input: HaapiResponse): UIModel.Problem {
        val operation = (input as? HaapiRepresentation)?.actions?.filterIsInstance<Action.ClientOperation>()?.firstOrNull()
        val name = operation?.model?.name?.discriminator ?: "client"
        return NoRoutes(operation?.title?.literal, "No app on this device can run the $name operation.")
    }
}
