package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.ui.widget.internal.adapters.InteractionItemButton
import se.braveto.identityserver.haapi.android.ui.widget.internal.adapters.InteractionItemButtonType
import se.braveto.identityserver.haapi.android.ui.widget.models.InteractionItemAction

/**
 * Maps a form action to the button that submits it, keyed by the action's kind. The label falls
 * back from the action's title to the form's title to the kind; a cancel action is secondary.
 */
internal class ActionFormToInteractionItemActionMapper : Mapper<Action.Form, InteractionItemAction> {
    /**
     * The kind's discriminator is both the key and the last fallback label. Only the kind "cancel"
     * gives a secondary button; every other kind is primary, with no image.
     */
    override fun map(input: Action.Form): InteractionItemAction = InteractionItemButton(
        input.kind.discriminator,
        (input.title ?: input.model.actionTitle)?.literal ?: input.kind.discriminator,
        input.model,
        if (input.kind.discriminator == "cancel") InteractionItemButtonType.SECONDARY else InteractionItemButtonType.PRIMARY,
        null
    )
}
