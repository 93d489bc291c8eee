/*
 * Builds one Form from any representation. Its metadata gives the template area and view name, and
 * its messages and links are mapped in full. Its form actions become the form's items, and actions
 * of other kinds are left out.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import se.braveto.identityserver.haapi.android.sdk.models.HaapiRepresentation
import se.braveto.identityserver.haapi.android.sdk.models.Link
import se.braveto.identityserver.haapi.android.sdk.models.UserMessage
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.ui.widget.models.InfoMessageModel
import se.braveto.identityserver.haapi.android.ui.widget.models.InteractionItem
import se.braveto.identityserver.haapi.android.ui.widget.models.LinkItemModel
import se.braveto.identityserver.haapi.android.ui.widget.models.UIModel

/**
 * Maps a representation, such as a user consent step, to a form of its form actions.
 */
internal class HaapiRepresentationToInteractionMapper(
    private val userMessagesToInfoMessageModels: ListMapper<UserMessage, InfoMessageModel>,
    private val actionFormsToInteractionItems: Mapper<List<Action.Form>, List<InteractionItem>>,
    private val linksToLinkItemModels: ListMapper<Link, LinkItemModel>
) : Mapper<HaapiRepresentation, UIModel.Interaction> {

    /**
     * Unlike the generic step mapper, an empty action list still gives a Form, just with no
     * interaction items. Missing metadata leaves both template area and view name null.
     */
    override fun map(input: HaapiRepresentation): UIModel.Interaction = Form(
        input.metadata?.templateArea,
        input.metadata?.viewName,
        userMessagesToInfoMessageModels.map(input.messages),
        actionFormsToInteractionItems.map(input.actions.filterIsInstance<Action.Form>()),
        linksToLinkItemModels.map(input.links)
    )
}
