/*
 * Turns HAAPI SDK responses, action models and token responses into the widget's UI and OAuth
 * models. It checks the concrete type of each input and hands each case to a DataMapperFacade or
 * an OauthDataMapperFacade. Each mapper is a function-typed property whose getter returns a fresh
 * lambda, and these lambdas call one another. The general response mapper first tries the
 * operation mapper and, on IllegalStateException, retries with the interaction mapper. Unsupported
 * types are logged through HaapiLogger and then raised as IllegalStateException, which callers
 * must be ready for.
 */
package se.braveto.identityserver.haapi.android.ui.widget.models

import java.time.Duration
import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.sdk.models.AuthenticatorSelectorStep
import se.braveto.identityserver.haapi.android.sdk.models.ClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.ContinueSameStep
import se.braveto.identityserver.haapi.android.sdk.models.EncapClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.ExternalBrowserClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.GenericClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.GenericRepresentationStep
import se.braveto.identityserver.haapi.android.sdk.models.HaapiRepresentation
import se.braveto.identityserver.haapi.android.sdk.models.HaapiResponse
import se.braveto.identityserver.haapi.android.sdk.models.InteractiveFormStep
import se.braveto.identityserver.haapi.android.sdk.models.OAuthAuthorizationResponseStep
import se.braveto.identityserver.haapi.android.sdk.models.PollingStep
import se.braveto.identityserver.haapi.android.sdk.models.ProblemRepresentation
import se.braveto.identityserver.haapi.android.sdk.models.RedirectionStep
import se.braveto.identityserver.haapi.android.sdk.models.UserConsentStep
import se.braveto.identityserver.haapi.android.sdk.models.WebAuthnAuthenticationClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.WebAuthnRegistrationClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.sdk.models.actions.RepresentationActionModel
import se.braveto.identityserver.haapi.android.sdk.models.actions.SelectorActionModel
import se.braveto.identityserver.haapi.android.sdk.models.oauth.TokenResponse
import se.braveto.identityserver.haapi.android.ui.widget.ExperimentalHaapiApi
import se.braveto.identityserver.haapi.android.ui.widget.internal.UIWidgetFollowUpTag.HAAPI_UI_DATA
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.ActionFormFieldToInteractionItemMapper
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.ActionFormToInteractionItemsMapper
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.AuthenticatorSelectorStepOptionToSelectorItemModelMapper
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.DataMapperFacade
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.LinkToLinkItemMapper
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.ListMapperImpl
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.ListMapperOptionalOutputImpl
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.OauthDataMapperFacade
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.UserMessageToInfoMessageModelMapper

/**
 * The primary constructor is internal, so code outside this module can build the factory only
 * through the secondary constructor. Because the class is open, subclasses can override the
 * members declared by DataMappersFactory, while the extra properties below are final.
 */
@ExperimentalHaapiApi
open class HaapiDataMappersFactory internal constructor(
    private val dataMapperFacade: DataMapperFacade,
    private val oauthMapperFacade: OauthDataMapperFacade
) : DataMappersFactory {

    /**
     * Builds the default facades. The three settings pass straight to DataMapperFacade, together
     * with list mappers for user messages, form fields, links and authenticator selector options.
     * The OAuth facade takes no arguments.
     */
    constructor(
        redirectTo: String,
        autoPollingDuration: Duration,
        useDefaultExternalBrowser: Boolean
    ) : this(
        dataMapperFacade = DataMapperFacade(
            redirectTo, autoPollingDuration, useDefaultExternalBrowser,
            ListMapperOptionalOutputImpl(UserMessageToInfoMessageModelMapper()),
            ActionFormToInteractionItemsMapper(ListMapperImpl(ActionFormFieldToInteractionItemMapper())),
            ListMapperImpl(LinkToLinkItemMapper()),
            ListMapperImpl(AuthenticatorSelectorStepOptionToSelectorItemModelMapper())
        ),
        oauthMapperFacade = OauthDataMapperFacade()
    )

    /**
     * Entry point for any response. A representation goes through mapHaapiResponseToOperation
     * first, so a PollingStep becomes an operation when the facade can map it, and any
     * representation that mapper rejects ends up as an interaction. The other two branches call
     * their mappers directly.
     */
    @get:Throws(IllegalStateException::class)
    override val mapHaapiResponseToModel: (HaapiResponse) -> UIModel
        get() = { haapiResponse: HaapiResponse ->
            when (haapiResponse) {
                is HaapiRepresentation
                -> try {
                    // Representations that cannot be mapped to an operation are mapped to an interaction.
                    mapHaapiResponseToOperation(haapiResponse)
                } catch (exception: IllegalStateException) {
                    // Catches any IllegalStateException from the operation path, including one
                    // thrown inside the facade. The interaction mapper then throws again for
                    // representation types it does not list, and that second exception leaves the
                    // lambda.
                    mapHaapiRepresentationToInteraction(haapiResponse)
                }

                is ClientOperationStep ->
                    mapClientOperationStepToOperation(haapiResponse)

                is ProblemRepresentation ->
                    mapProblemRepresentationToProblem(haapiResponse)
            }
        }

    /**
     * Only SelectorActionModel is supported, and the facade turns it into a continue-same
     * interaction. Every other action model is logged and rejected.
     */
    @get:Throws(IllegalStateException::class)
    override val mapRepresentationActionModelToInteraction: (RepresentationActionModel) -> UIModel.Interaction
        get() = { action: RepresentationActionModel ->
            when (action) {
                is SelectorActionModel ->
                    dataMapperFacade.mapSelectorActionModelToContinueSameInteraction(action)

                else -> {
                    // Logs the action's string form before throwing, since the exception message
                    // carries no detail about the value.
                    HaapiLogger.error(
                        this::class.java, HAAPI_UI_DATA,
                        "$action cannot be mapped to UIModel.Interaction"
                    )
                    throw IllegalStateException("RepresentationActionModel cannot be mapped to UIModel.Interaction.")
                }
            }
        }

    /**
     * Dispatches on the concrete representation type, and the first matching branch wins.
     * UserConsentStep has no dedicated facade call, so it uses the facade's general
     * representation-to-interaction mapping.
     */
    @get:Throws(IllegalStateException::class)
    override val mapHaapiRepresentationToInteraction: (HaapiRepresentation) -> UIModel.Interaction
        get() = { haapiRepresentation: HaapiRepresentation ->
            when (haapiRepresentation) {
                is AuthenticatorSelectorStep ->
                    dataMapperFacade.mapAuthenticatorSelectorStepToInteraction(haapiRepresentation)

                is PollingStep -> {
                    dataMapperFacade.mapPollingStepToInteraction(haapiRepresentation)
                }

                is InteractiveFormStep ->
                    dataMapperFacade.mapInteractiveFormStepToInteraction(haapiRepresentation)

                is UserConsentStep ->
                    dataMapperFacade.mapHaapiRepresentationToInteraction(haapiRepresentation)

                is GenericRepresentationStep ->
                    dataMapperFacade.mapGenericRepresentationStepToInteraction(haapiRepresentation)

                is RedirectionStep ->
                    dataMapperFacade.mapRedirectionStepToInteraction(haapiRepresentation)

                is ContinueSameStep ->
                    dataMapperFacade.mapContinueSameStepToInteraction(haapiRepresentation)

                is OAuthAuthorizationResponseStep -> {
                    dataMapperFacade.mapOAuthAuthorizationResponseStepToInteraction(haapiRepresentation)
                }

                else -> {
                    HaapiLogger.error(
                        this::class.java, HAAPI_UI_DATA,
                        "$haapiRepresentation cannot be mapped to UIModel.Interaction"
                    )
                    throw IllegalStateException("HaapiRepresentation cannot be mapped to UIModel.Interaction.")
                }
            }
        }

    /**
     * Token responses have a single mapping, handled entirely by the OAuth facade.
     */
    override val mapTokenResponseToOAuth: (TokenResponse) -> OauthModel
        get() = { tokenResponse ->
            oauthMapperFacade.map(tokenResponse)
        }

    /**
     * Maps each supported client operation step to an operation model. EncapClientOperationStep
     * and any unlisted subtype end in an IllegalStateException after logging.
     */
    val mapClientOperationStepToOperation: (ClientOperationStep) -> UIModel.Operation
        get() = { clientOperationStep: ClientOperationStep ->
            when (clientOperationStep) {
                is ExternalBrowserClientOperationStep ->
                    dataMapperFacade.mapExternalBrowserClientOperationStepToOperation(clientOperationStep)

                is GenericClientOperationStep ->
                    dataMapperFacade.mapGenericClientOperationStepToOperation(clientOperationStep)

                is WebAuthnRegistrationClientOperationStep ->
                    dataMapperFacade.mapWebAuthnRegistrationClientOperationStepToOperation(
                        clientOperationStep
                    )

                is WebAuthnAuthenticationClientOperationStep -> {
                    dataMapperFacade.mapWebAuthnAuthenticationClientOperationStepToOperation(
                        clientOperationStep
                    )
                }

                is EncapClientOperationStep -> {
                    // Logged with a null follow-up tag, unlike the other errors in this class.
                    HaapiLogger.error(
                        this::class.java, null,
                        "EncapClientOperationStep is not supported."
                    )
                    throw IllegalStateException("EncapClientOperationStep is not supported.")
                }

                else -> {
                    HaapiLogger.error(
                        this::class.java, HAAPI_UI_DATA,
                        "$clientOperationStep cannot be mapped to UIModel.Operation"
                    )
                    throw IllegalStateException("ClientOperationStep cannot be mapped to UIModel.Operation.")
                }
            }
        }

    /**
     * Only PollingStep and ClientOperationStep can become operations. The else branch throws
     * without logging, so the expected fallback in mapHaapiResponseToModel leaves no error entry
     * in the log.
     */
    @get:Throws(IllegalStateException::class)
    val mapHaapiResponseToOperation: (HaapiResponse) -> UIModel.Operation
        get() = { haapiResponse: HaapiResponse ->
            when (haapiResponse) {
                is PollingStep ->
                    dataMapperFacade.mapPollingStepToOperation(haapiResponse)

                is ClientOperationStep ->
                    mapClientOperationStepToOperation(haapiResponse)

                else -> throw IllegalStateException("HaapiResponse cannot be mapped to UIModel.Operation.")
            }
        }

    /**
     * Passes every problem representation to the facade without any type check of its own.
     */
    val mapProblemRepresentationToProblem: (ProblemRepresentation) -> UIModel.Problem
        get() = { problemRepresentation ->
            dataMapperFacade.mapProblemRepresentationToProblem(problemRepresentation)
        }

    /**
     * Builds an updated interaction from a form action, a continue-same model and the interaction
     * currently shown. All three reach the facade unchanged and in the same order.
     */
    fun mapActionFormAndContinueSameModelAndModelInteractionToInteraction(
        actionForm: Action.Form, continueSameModel: ContinueSameModel,
        currentInteraction: UIModel.Interaction
    ): UIModel.Interaction {
        return dataMapperFacade.mapActionFormAndContinueSameModelAndModelInteractionToInteraction(
            actionForm, continueSameModel, currentInteraction
        )
    }

}
