/*
 * Builds a Selector interaction from an authenticator selection step. Messages, authenticator
 * options and links are each mapped by one of the three injected list mappers. The step's
 * metadata, title and type are copied across.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import se.braveto.identityserver.haapi.android.sdk.models.AuthenticatorSelectorStep
import se.braveto.identityserver.haapi.android.sdk.models.Link
import se.braveto.identityserver.haapi.android.sdk.models.UserMessage
import se.braveto.identityserver.haapi.android.ui.widget.models.InfoMessageModel
import se.braveto.identityserver.haapi.android.ui.widget.models.LinkItemModel
import se.braveto.identityserver.haapi.android.ui.widget.models.SelectorItem
import se.braveto.identityserver.haapi.android.ui.widget.models.UIModel

/**
 * Maps an authenticator selection to a selector with one item per authenticator.
 */
internal class AuthenticatorSelectorStepToInteractionMapper(
    private val userMessagesToInfoMessageModels: ListMapper<UserMessage, InfoMessageModel>,
    private val authenticatorOptionsToSelectorItems: ListMapper<AuthenticatorSelectorStep.AuthenticatorOption, SelectorItem>,
    private val linksToLinkItemModels: ListMapper<Link, LinkItemModel>
) : Mapper<AuthenticatorSelectorStep, UIModel.Interaction> {

    /**
     * Metadata is optional, so the template area and view name are null when the step has none;
     * the title is read without a null check.
     */
    override fun map(input: AuthenticatorSelectorStep): UIModel.Interaction = Selector(
        input.metadata?.templateArea,
        input.metadata?.viewName,
        input.title.literal,
        userMessagesToInfoMessageModels.map(input.messages),
        authenticatorOptionsToSelectorItems.map(input.authenticators),
        linksToLinkItemModels.map(input.links),
        input.type.type
    )
}
