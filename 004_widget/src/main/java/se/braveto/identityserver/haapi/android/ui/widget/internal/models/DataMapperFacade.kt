/*
 * Converts authentication-server SDK steps and representations into the widget's UI models:
 * Interaction and Problem models for screens, and Operation models for client operations. The
 * constructor takes configuration values and shared list mappers. Each step mapper is built once
 * from them when the class is constructed. Each public function property hands calls to its own
 * mapper. Operation mappers also share one problem mapper and one intent mapper. A separate method
 * builds a new form from an action, carrying over the messages and links of the interaction on
 * screen.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import java.time.Duration
import se.braveto.identityserver.haapi.android.sdk.models.AuthenticatorSelectorStep
import se.braveto.identityserver.haapi.android.sdk.models.ContinueSameStep
import se.braveto.identityserver.haapi.android.sdk.models.ExternalBrowserClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.GenericClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.GenericRepresentationStep
import se.braveto.identityserver.haapi.android.sdk.models.HaapiRepresentation
import se.braveto.identityserver.haapi.android.sdk.models.InteractiveFormStep
import se.braveto.identityserver.haapi.android.sdk.models.Link
import se.braveto.identityserver.haapi.android.sdk.models.OAuthAuthorizationResponseStep
import se.braveto.identityserver.haapi.android.sdk.models.PollingStep
import se.braveto.identityserver.haapi.android.sdk.models.ProblemRepresentation
import se.braveto.identityserver.haapi.android.sdk.models.RedirectionStep
import se.braveto.identityserver.haapi.android.sdk.models.UserMessage
import se.braveto.identityserver.haapi.android.sdk.models.WebAuthnAuthenticationClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.WebAuthnRegistrationClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.sdk.models.actions.SelectorActionModel
import se.braveto.identityserver.haapi.android.ui.widget.models.ContinueSameModel
import se.braveto.identityserver.haapi.android.ui.widget.models.FormModel
import se.braveto.identityserver.haapi.android.ui.widget.models.GenericModel
import se.braveto.identityserver.haapi.android.ui.widget.models.InfoMessageModel
import se.braveto.identityserver.haapi.android.ui.widget.models.InteractionItem
import se.braveto.identityserver.haapi.android.ui.widget.models.LinkItemModel
import se.braveto.identityserver.haapi.android.ui.widget.models.PollingModel
import se.braveto.identityserver.haapi.android.ui.widget.models.SelectorItem
import se.braveto.identityserver.haapi.android.ui.widget.models.SelectorModel
import se.braveto.identityserver.haapi.android.ui.widget.models.UIModel.Interaction
import se.braveto.identityserver.haapi.android.ui.widget.models.UIModel.Operation
import se.braveto.identityserver.haapi.android.ui.widget.models.UIModel.Problem

/**
 * The four injected list mappers are passed to most step mappers, so each kind of step turns
 * messages and links into models the same way. The three configuration values each reach only one
 * mapper: redirectTo and useDefaultExternalBrowser go to the intent mapper, and
 * autoPollingDuration goes to the polling mapper. listAuthStepOptionMapperImpl is used only for
 * authenticator selection.
 */
internal class DataMapperFacade(
    val redirectTo: String,
    val autoPollingDuration: Duration,
    val useDefaultExternalBrowser: Boolean,
    val userMessagesToInfoMessageModels: ListMapper<UserMessage, InfoMessageModel>,
    val actionFormsToInteractionItems: Mapper<List<Action.Form>, List<InteractionItem>>,
    val linksToLinkItemModels: ListMapperImpl<Link, LinkItemModel>,
    val listAuthStepOptionMapperImpl: ListMapperImpl<AuthenticatorSelectorStep.AuthenticatorOption, SelectorItem>,
) {

    /**
     * One instance is shared by all five operation mappers below.
     */
    private val haapiResponseToProblemModelMapper = HaapiResponseToProblemModelMapper()

    /**
     * Wraps the single-message mapper in a list mapper. Only the interactive form mapper uses it.
     */
    private val userMessageToInteractionItemMapper =
        ListMapperImpl(UserMessageToInteractionItemMapper())

    /**
     * Property initializers run from top to bottom. Every mapper must be declared before any
     * initializer that passes it on. Otherwise that initializer would read the field while it is
     * still null.
     */
    private val redirectionStepMapper = RedirectionStepToInteractionMapper(
        userMessagesToInfoMessageModels,
        actionFormsToInteractionItems,
        linksToLinkItemModels
    )

    /**
     * Each read returns a lambda that calls the same redirectionStepMapper. The mapper is created
     * once, not on every call.
     */
    val mapRedirectionStepToInteraction: (RedirectionStep) -> Interaction
        get() = { redirectionStepMapper.map(it) }

    /**
     * Uses the authenticator option mapper instead of the action-form mapper, so options become
     * selector items.
     */
    private val authenticatorStepMapper = AuthenticatorSelectorStepToInteractionMapper(
        userMessagesToInfoMessageModels,
        listAuthStepOptionMapperImpl,
        linksToLinkItemModels
    )
    val mapAuthenticatorSelectorStepToInteraction: (AuthenticatorSelectorStep) -> Interaction
        get() = { authenticatorStepMapper.map(it) }


    /**
     * Gets the wrapped user-message list mapper as well as the shared mappers.
     */
    private val interactiveFormStepMapper = InteractiveFormStepToInteractionMapper(
        userMessagesToInfoMessageModels,
        actionFormsToInteractionItems,
        linksToLinkItemModels,
        userMessageToInteractionItemMapper
    )
    val mapInteractiveFormStepToInteraction: (InteractiveFormStep) -> Interaction
        get() = { interactiveFormStepMapper.map(it) }


    /**
     * Invalid-input problems go through their own list mapper, built here. General user messages
     * still use the shared mapper.
     */
    private val problemRepresentationMapper = ProblemRepresentationToProblemModelMapper(
        ListMapperImpl(InvalidInputProblemToInfoMessageModelMapper()),
        userMessagesToInfoMessageModels,
        linksToLinkItemModels
    )
    val mapProblemRepresentationToProblem: (ProblemRepresentation) -> Problem
        get() = { problemRepresentationMapper.map(it) }


    /**
     * Takes autoPollingDuration and a new ActionFormToInteractionItemActionMapper of its own, not
     * the injected actionFormsToInteractionItems. This instance is also passed to
     * pollingStepToOperationMapper.
     */
    private val pollingStepMapper = PollingStepToInteractionMapper(
        autoPollingDuration,
        userMessagesToInfoMessageModels,
        ActionFormToInteractionItemActionMapper(),
        linksToLinkItemModels
    )
    val mapPollingStepToInteraction: (PollingStep) -> Interaction
        get() = { pollingStepMapper.map(it) }

    private val haapiRepresentationToInteractionMapper = HaapiRepresentationToInteractionMapper(
        userMessagesToInfoMessageModels,
        actionFormsToInteractionItems,
        linksToLinkItemModels
    )
    val mapHaapiRepresentationToInteraction: (HaapiRepresentation) -> Interaction
        get() = { haapiRepresentationToInteractionMapper.map(it) }

    /**
     * A new ActionToSelectorItemModelMapper, wrapped in ListMapperOptionalOutputImpl, gives this
     * mapper its fourth input.
     */
    private val genericRepresentationStepToInteractionMapper =
        GenericRepresentationStepToInteractionMapper(
            userMessagesToInfoMessageModels,
            actionFormsToInteractionItems,
            linksToLinkItemModels,
            ListMapperOptionalOutputImpl(ActionToSelectorItemModelMapper())
        )
    val mapGenericRepresentationStepToInteraction: (GenericRepresentationStep) -> Interaction
        get() = { genericRepresentationStepToInteractionMapper.map(it) }

    /**
     * Needs only the user-message mapper.
     */
    private val continueSameStepToInteractionMapper = ContinueSameStepToInterationMapper(
        userMessagesToInfoMessageModels
    )
    val mapContinueSameStepToInteraction: (ContinueSameStep) -> Interaction
        get() = { continueSameStepToInteractionMapper.map(it) }

    /**
     * Needs only the action-form mapper.
     */
    private val selectorActionToContinueSameInteractionMapper = SelectorActionModelToInteractionMapper(
        actionFormsToInteractionItems
    )

    val mapSelectorActionModelToContinueSameInteraction: (SelectorActionModel) -> Interaction
        get() = { selectorActionToContinueSameInteractionMapper.map(it) }

    // Builds a form from the given action, keeping the current interaction's messages and links
    // and appending the continue-same messages.
    fun mapActionFormAndContinueSameModelAndModelInteractionToInteraction(
        actionForm: Action.Form,
        continueSameModel: ContinueSameModel,
        currentInteraction: Interaction
    ): Interaction {
        // Both lists are set in every branch of the when below before they are read. Any
        // unsupported interaction type throws instead.
        var messageItems: List<InfoMessageModel>
        var linkItems: List<LinkItemModel>
        // For example, a PollingModel with two messages and one link passes both on unchanged. A
        // ContinueSameModel keeps its messages but starts with no links.
        when (currentInteraction) {
            is FormModel -> {
                messageItems = currentInteraction.messageItems
                linkItems = currentInteraction.linkItems
            }

            is GenericModel -> {
                // The selector model wins only if it has at least one message. For example, a
                // selector with 0 messages and 3 links is skipped, and the form model's messages
                // and links are used. If both models are null, the lists stay empty.
                val selectorModel = currentInteraction.selectorModel
                if (selectorModel != null && selectorModel.messageItems.isNotEmpty()) {
                    messageItems = selectorModel.messageItems
                    linkItems = selectorModel.linkItems
                } else {
                    val formModel = currentInteraction.formModel
                    if (formModel != null) {
                        messageItems = formModel.messageItems
                        linkItems = formModel.linkItems
                    } else {
                        messageItems = emptyList()
                        linkItems = emptyList()
                    }
                }
            }

            is SelectorModel -> {
                messageItems = currentInteraction.messageItems
                linkItems = currentInteraction.linkItems
            }

            is PollingModel -> {
                messageItems = currentInteraction.messageItems
                linkItems = currentInteraction.linkItems
            }

            is ContinueSameModel -> {
                messageItems = currentInteraction.messageItems
                linkItems = emptyList()
            }

            else -> {
                // Any other Interaction subtype fails here with IllegalStateException. The message
                // includes the interaction.
                throw IllegalStateException("$currentInteraction is not supported.")
            }
        }

        // The template area and view name come from the current interaction, so the new form shows
        // in the same place. Current messages come first, then the continue-same messages. For
        // example, 2 current and 1 continue-same give 3 messages in that order. The single action
        // form is wrapped in a list so it can go through the list mapper.
        return Form(
            currentInteraction.templateArea,
            currentInteraction.viewName,
            messageItems + continueSameModel.messageItems,
            actionFormsToInteractionItems.map(listOf(actionForm)),
            linkItems
        )
    }

    /**
     * Built once from redirectTo and useDefaultExternalBrowser. It is shared by the five operation
     * mappers below, so it must be declared before them.
     */
    private val clientOperationActionModelToIntentMapper =
        ClientOperationActionModelToIntentMapper(redirectTo, useDefaultExternalBrowser)

    /**
     * Has the same five inputs as the generic and both WebAuthn operation mappers.
     */
    private val externalBrowserClientOperationStepToOperationMapper =
        ExternalBrowserClientOperationStepToOperationMapper(
            userMessagesToInfoMessageModels,
            actionFormsToInteractionItems,
            linksToLinkItemModels,
            haapiResponseToProblemModelMapper,
            clientOperationActionModelToIntentMapper
        )
    val mapExternalBrowserClientOperationStepToOperation: (ExternalBrowserClientOperationStep) -> Operation
        get() = { externalBrowserClientOperationStepToOperationMapper.map(it) }

    /**
     * Has the same inputs as the external-browser mapper. It differs only in the type of step it
     * accepts.
     */
    private val genericClientOperationStepToOperationMapper =
        GenericClientOperationStepToOperationMapper(
            userMessagesToInfoMessageModels,
            actionFormsToInteractionItems,
            linksToLinkItemModels,
            haapiResponseToProblemModelMapper,
            clientOperationActionModelToIntentMapper
        )
    val mapGenericClientOperationStepToOperation: (GenericClientOperationStep) -> Operation
        get() = { genericClientOperationStepToOperationMapper.map(it) }

    /**
     * Receives the same pollingStepMapper instance that mapPollingStepToInteraction uses, so both
     * polling paths share its autoPollingDuration.
     */
    private val pollingStepToOperationMapper = PollingStepToOperationMapper(
        clientOperationActionModelToIntentMapper,
        pollingStepMapper,
        userMessagesToInfoMessageModels,
        actionFormsToInteractionItems,
        linksToLinkItemModels,
        haapiResponseToProblemModelMapper
    )

    /**
     * Turns a polling step into an Operation. mapPollingStepToInteraction turns the same kind of
     * step into an Interaction instead.
     */
    val mapPollingStepToOperation: (PollingStep) -> Operation
        get() = { pollingStepToOperationMapper.map(it) }


    /**
     * Built with no constructor arguments, so it uses none of the injected mappers or
     * configuration.
     */
    private val oAuthAuthorizationResponseStepToInterationMapper =
        OAuthAuthorizationResponseStepToInteractionMapper()
    val mapOAuthAuthorizationResponseStepToInteraction: (OAuthAuthorizationResponseStep) -> Interaction
        get() = { oAuthAuthorizationResponseStepToInterationMapper.map(it) }

    /**
     * Uses the same shared problem and intent mappers as the other operation mappers.
     */
    private val webAuthnRegistrationClientOperationStepToOperationMapper =
        WebAuthnRegistrationClientOperationStepToOperationMapper(
            userMessagesToInfoMessageModels,
            actionFormsToInteractionItems,
            linksToLinkItemModels,
            haapiResponseToProblemModelMapper,
            clientOperationActionModelToIntentMapper
        )
    val mapWebAuthnRegistrationClientOperationStepToOperation: (WebAuthnRegistrationClientOperationStep) -> Operation
        get() = { webAuthnRegistrationClientOperationStepToOperationMapper.map(it) }
    /**
     * Has the same inputs as the WebAuthn registration mapper, but accepts authentication steps.
     */
    private val webAuthnAuthenticationClientOperationStepToOperationMapper =
        WebAuthnAuthenticationClientOperationStepToOperationMapper(
            userMessagesToInfoMessageModels,
            actionFormsToInteractionItems,
            linksToLinkItemModels,
            haapiResponseToProblemModelMapper,
            clientOperationActionModelToIntentMapper
        )
    /**
     * Each read returns a new lambda that calls the single WebAuthn authentication mapper.
     */
    val mapWebAuthnAuthenticationClientOperationStepToOperation: (WebAuthnAuthenticationClientOperationStep) -> Operation
        get() = { webAuthnAuthenticationClientOperationStepToOperationMapper.map(it) }
}
