/*
 * Turns a selector action into one interaction model. Form options go through the injected form
 * mapper, nested selectors become primary buttons, and client operations are dropped. Items keep
 * the order of the options and are wrapped in a form with no template area, view name, messages or
 * links.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import android.os.Parcelable
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.sdk.models.actions.SelectorActionModel
import se.braveto.identityserver.haapi.android.ui.widget.internal.adapters.InteractionItemButton
import se.braveto.identityserver.haapi.android.ui.widget.internal.adapters.InteractionItemButtonType
import se.braveto.identityserver.haapi.android.ui.widget.models.InteractionItem
import se.braveto.identityserver.haapi.android.ui.widget.models.UIModel

/**
 * Mapper from [SelectorActionModel] to an "interaction" model that should be used to render a new view.
 */
class SelectorActionModelToInteractionMapper(
    private val actionFormsToInteractionItem: Mapper<List<Action.Form>, List<InteractionItem>>,
) : Mapper<SelectorActionModel, UIModel.Interaction> {
    override fun map(input: SelectorActionModel): UIModel.Interaction {
        val interactionItems = mutableListOf<InteractionItem>()
        input.options.forEach {
            when (it) {
                is Action.Form -> {
                    // Each form is mapped on its own as a one-element list, and every item the
                    // mapper returns is appended.
                    interactionItems += actionFormsToInteractionItem.map(listOf(it))
                }
                is Action.Selector -> {
                    // The discriminator is used as the first argument and also as the label when
                    // the title is null. The cast needs the selector's model to be Parcelable, or
                    // map throws ClassCastException.
                    interactionItems += InteractionItemButton(
                        it.kind.discriminator,
                        it.title?.literal ?: it.kind.discriminator,
                        it.model as Parcelable,
                        buttonType = InteractionItemButtonType.PRIMARY,
                        null
                    )
                }
                // A client operation is not an option the user can pick here.
                is Action.ClientOperation -> Unit
            }
        }

        // If there are no options, or only client operations, this still returns a form, with an
        // empty item list.
        return ContinueSameModeImpl(
            templateArea = null,
            viewName = null,
            messageItems = emptyList(),
            formModel = Form(
                templateArea = null,
                viewName = null,
                messages = emptyList(),
                items = interactionItems,
                links = emptyList()
            )
        )
    }
}
