/*
 * Sorts a step's actions by kind into a Generic model. Form actions feed a Form, and the options
 * of every selector action are flattened into one Selector. Messages and links are each placed on
 * only one part, so they appear once when both parts exist.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import se.braveto.identityserver.haapi.android.sdk.models.GenericRepresentationStep
import se.braveto.identityserver.haapi.android.sdk.models.Link
import se.braveto.identityserver.haapi.android.sdk.models.UserMessage
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.ui.widget.models.InfoMessageModel
import se.braveto.identityserver.haapi.android.ui.widget.models.InteractionItem
import se.braveto.identityserver.haapi.android.ui.widget.models.LinkItemModel
import se.braveto.identityserver.haapi.android.ui.widget.models.SelectorItemModel
import se.braveto.identityserver.haapi.android.ui.widget.models.UIModel

/**
 * Maps a step of no known shape to a form of its form actions and a selector of the options of
 * its selector actions. The messages go with the form, the links with the selector, each to the
 * other when it is alone.
 */
internal class GenericRepresentationStepToInteractionMapper(
    private val userMessagesToInfoMessageModels: ListMapper<UserMessage, InfoMessageModel>,
    private val actionFormsToInteractionItems: Mapper<List<Action.Form>, List<InteractionItem>>,
    private val linksToLinkItemModels: ListMapper<Link, LinkItemModel>,
    private val actionsToSelectorItemModels: ListMapper<Action, SelectorItemModel>
) : Mapper<GenericRepresentationStep, UIModel.Interaction> {

    /**
     * Example: with both forms and selectors, the Selector gets the links but no messages, and the
     * Form gets the messages but no links. With only selectors, the Selector gets both. With only
     * forms, the Form gets both. With neither, both parts are null and the messages and links are
     * dropped.
     */
    override fun map(input: GenericRepresentationStep): UIModel.Interaction {
        val templateArea = input.metadata?.templateArea
        val viewName = input.metadata?.viewName
        val messages = userMessagesToInfoMessageModels.map(input.messages)
        val links = linksToLinkItemModels.map(input.links)
        val forms = input.actions.filterIsInstance<Action.Form>()
        val selectors = input.actions.filterIsInstance<Action.Selector>()
        // Options of all selector actions are joined in action order before mapping. Each option
        // is itself an Action passed to actionsToSelectorItemModels.
        val selectorItems = actionsToSelectorItemModels.map(selectors.flatMap { it.model.options })

        // The test is on the mapped items, so selector actions whose mapped list is empty give no
        // Selector. Its title is the first selector action's, even when several are merged.
        val selectorModel = selectorItems.takeIf { it.isNotEmpty() }?.let {
            Selector(
                templateArea, viewName, selectors.first().title?.literal,
                if (forms.isEmpty()) messages else emptyList(), it, links
            )
        }
        // The form's links depend on selectorModel, so the selector must be built first.
        val formModel = forms.takeIf { it.isNotEmpty() }?.let {
            Form(
                templateArea, viewName, messages, actionFormsToInteractionItems.map(it),
                if (selectorModel == null) links else emptyList()
            )
        }
        return Generic(templateArea, viewName, formModel, selectorModel, input.type.type)
    }
}
