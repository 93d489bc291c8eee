package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.sdk.models.actions.FormField
import se.braveto.identityserver.haapi.android.ui.widget.models.InteractionItem

/**
 * Maps form actions to their items in order: each form's inputs, then the button that submits it.
 */
internal class ActionFormToInteractionItemsMapper(
    private val formFieldsToInteractionItems: ListMapper<FormField, InteractionItem?>
) : Mapper<List<Action.Form>, List<InteractionItem>> {

    private val actionFormToInteractionItemAction = ActionFormToInteractionItemActionMapper()

    /**
     * Per form: its field items in field order, with fields that map to null dropped, then its
     * button. Example: two forms of two fields each give six items. An empty list gives none.
     */
    override fun map(input: List<Action.Form>): List<InteractionItem> = input.flatMap { form ->
        formFieldsToInteractionItems.map(form.model.fields).filterNotNull() + actionFormToInteractionItemAction.map(form)
    }
}
