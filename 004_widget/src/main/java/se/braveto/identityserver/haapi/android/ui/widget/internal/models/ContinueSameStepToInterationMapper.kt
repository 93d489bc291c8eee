/*
 * Turns a continue-same step into an interaction that carries only the step's metadata and its
 * user messages.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import se.braveto.identityserver.haapi.android.sdk.models.ContinueSameStep
import se.braveto.identityserver.haapi.android.sdk.models.UserMessage
import se.braveto.identityserver.haapi.android.ui.widget.models.InfoMessageModel
import se.braveto.identityserver.haapi.android.ui.widget.models.UIModel

/**
 * Maps a continue-same step to its messages; the form they go with is the one on screen.
 */
internal class ContinueSameStepToInterationMapper(
    private val userMessagesToInfoMessageModels: ListMapper<UserMessage, InfoMessageModel>
) : Mapper<ContinueSameStep, UIModel.Interaction> {

    /**
     * formModel is null because no form is taken from this step; only the messages and metadata
     * come from it.
     */
    override fun map(input: ContinueSameStep): UIModel.Interaction = ContinueSameModeImpl(
        templateArea = input.metadata?.templateArea,
        viewName = input.metadata?.viewName,
        messageItems = userMessagesToInfoMessageModels.map(input.messages),
        formModel = null
    )
}
