/*
 * Turns one HAAPI JSON representation into a typed step model. A specific step class is chosen
 * only when the JSON has the shape that class expects, and a GenericRepresentationStep is built
 * otherwise. Each entry point reads actions, links, messages, metadata and properties through the
 * separate parsers and the list extension. The checks run in a fixed order, and any failed check
 * returns early through a local parseGenericStep helper, so an unexpected shape still yields a
 * generic step. Only the OAuth authorization response parser throws instead of falling back.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.models.AuthenticatorSelectorStep
import se.braveto.identityserver.haapi.android.sdk.models.BankIdClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.ContinueSameStep
import se.braveto.identityserver.haapi.android.sdk.models.EncapClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.ExternalBrowserClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.GenericClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.GenericRepresentationStep
import se.braveto.identityserver.haapi.android.sdk.models.HaapiRepresentation
import se.braveto.identityserver.haapi.android.sdk.models.InteractiveFormStep
import se.braveto.identityserver.haapi.android.sdk.models.OAuthAuthorizationResponseStep
import se.braveto.identityserver.haapi.android.sdk.models.PollingStatus
import se.braveto.identityserver.haapi.android.sdk.models.PollingStep
import se.braveto.identityserver.haapi.android.sdk.models.Properties
import se.braveto.identityserver.haapi.android.sdk.models.RedirectionStep
import se.braveto.identityserver.haapi.android.sdk.models.RepresentationType
import se.braveto.identityserver.haapi.android.sdk.models.UserConsentStep
import se.braveto.identityserver.haapi.android.sdk.models.WebAuthnAuthenticationClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.WebAuthnRegistrationClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.sdk.models.actions.ActionKind
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel

/**
 * Holds no state: every result depends only on the JSON object and the representation type passed
 * in.
 */
internal object Parser {

    fun parseInteractiveStep(
        jsonObject: JSONObject,
        type: RepresentationType
    ): HaapiRepresentation {
        // This local no-argument helper captures jsonObject and type. this.parseGenericStep
        // resolves to the object's two-argument member, not to itself. Early returns can use it,
        // including the returns inside the mapTo lambda below.
        fun parseGenericStep(): HaapiRepresentation = this.parseGenericStep(jsonObject, type)

        val properties = PropertiesParser.parse(jsonObject, type)

        // Parsed once and reused both to classify the step and as the step's action list.
        val actions = jsonObject.list("actions", ActionParser::parse)

        // The selector shape applies only when there is exactly one action and it is an
        // AuthenticatorSelector selector. With two actions, even if the first is such a selector,
        // parsing moves on to the client-operation check.
        if (actions.size == 1 && actions[0] is Action.Selector
            && (actions.first() as Action.Selector).kind == ActionKind.AuthenticatorSelector
        ) {
            val selectorAction = actions.first() as Action.Selector

            // The selector's title becomes the step title, so a selector without a title cannot
            // form this step.
            val message = selectorAction.title
                ?: return parseGenericStep()

            // Options that are not forms are dropped without a fallback. A selector with three
            // options, one of them not a form, yields two authenticators. mapTo is inline, so a
            // return inside its lambda leaves parseInteractiveStep and discards the partly built
            // list.
            val forms = selectorAction.model.options.filterIsInstance<Action.Form>()

            // Any option without a title or properties turns the whole step into a generic one
            val options = forms.mapTo(ArrayList<AuthenticatorSelectorStep.AuthenticatorOption>()) { form ->
                AuthenticatorSelectorStep.AuthenticatorOption(
                    title = form.title ?: return parseGenericStep(),
                    type = (form.properties ?: return parseGenericStep()).authenticatorType,
                    action = form
                )
            }

            // These values are parsed only after every option has passed its checks, so a fallback
            // skips them.
            val metadata = MetadataParser.parse(jsonObject)
            val messages = jsonObject.list("messages", UserMessageParser::parse)
            val links = jsonObject.list("links", LinkParser::parse)

            return AuthenticatorSelectorStep(
                title = message,
                authenticators = options,
                metadata = metadata,
                actions = actions,
                messages = messages,
                links = links,
                properties = properties,
            )
        }

        // singleOrNull gives null both when there is no client operation and when there are two or
        // more. Two client operations therefore lead to the consent and form checks, not to a
        // client-operation step.
        val clientOperation = actions.filterIsInstance<Action.ClientOperation>().singleOrNull()
        return if (clientOperation != null) {
            val links = jsonObject.list("links", LinkParser::parse)
            val messages = jsonObject.list("messages", UserMessageParser::parse)

            // This when is the value of the if expression and has no else branch. The compiler
            // therefore requires a branch for every ClientOperationActionModel subtype, so adding
            // a subtype needs a branch here. The ExternalBrowser and EncapAutoActivation steps are
            // built without the links and messages parsed above.
            when (val model = clientOperation.model) {
                is ClientOperationActionModel.ExternalBrowser ->
                    ExternalBrowserClientOperationStep(
                        actionModel = model,
                        metadata = MetadataParser.parse(jsonObject),
                        type = type,
                        actions = actions,
                        properties = properties,
                    )

                is ClientOperationActionModel.BankId -> {
                    // Null when no link has rel "activation". When several links match, the first
                    // in list order is used.
                    val activation = links.firstOrNull { it.rel == "activation" }
                    BankIdClientOperationStep(
                        activationLink = activation,
                        actionModel = model,
                        metadata = MetadataParser.parse(jsonObject),
                        type = type,
                        actions = actions,
                        links = links,
                        messages = messages,
                        properties = properties,
                    )
                }

                is ClientOperationActionModel.EncapAutoActivation ->
                    EncapClientOperationStep(
                        actionModel = model,
                        metadata = MetadataParser.parse(jsonObject),
                        type = type,
                        actions = actions,
                        properties = properties,
                    )

                is ClientOperationActionModel.WebAuthnRegistration ->
                    WebAuthnRegistrationClientOperationStep(
                        actionModel = model,
                        metadata = MetadataParser.parse(jsonObject),
                        type = type,
                        actions = actions,
                        links = links,
                        messages = messages,
                        properties = properties,
                    )

                is ClientOperationActionModel.WebAuthnAuthentication ->
                    WebAuthnAuthenticationClientOperationStep(
                        actionModel = model,
                        metadata = MetadataParser.parse(jsonObject),
                        type = type,
                        actions = actions,
                        links = links,
                        messages = messages,
                        properties = properties,
                    )

                is ClientOperationActionModel.Generic ->
                    GenericClientOperationStep(
                        actionModel = model,
                        metadata = MetadataParser.parse(jsonObject),
                        type = type,
                        actions = actions,
                        links = links,
                        messages = messages,
                        properties = properties
                    )
            }
        } else {
            // Holds the form actions. Comparing its size with the full list tells whether every
            // action is a form.
            val actionsAreForms = actions.filterIsInstance<Action.Form>()

            when {
                // The USER_CONSENT_STEP type is checked first, so it wins whatever kinds the
                // actions are. The actions are parsed again from the JSON, with all kinds kept.
                type == RepresentationType.USER_CONSENT_STEP -> UserConsentStep(
                    metadata = MetadataParser.parse(jsonObject),
                    actions = jsonObject.list("actions", ActionParser::parse),
                    messages = jsonObject.list("messages", UserMessageParser::parse),
                    links = jsonObject.list("links", LinkParser::parse),
                    properties = properties
                )

                // True when every action is a form, and also when there are no actions (0 == 0).
                // An empty action list therefore gives an InteractiveFormStep with no actions.
                actionsAreForms.size == actions.size -> InteractiveFormStep(
                    type = type,
                    metadata = MetadataParser.parse(jsonObject),
                    actions = actionsAreForms,
                    messages = jsonObject.list("messages", UserMessageParser::parse),
                    links = jsonObject.list("links", LinkParser::parse),
                    properties = properties
                )

                else -> parseGenericStep()
            }
        }
    }

    /**
     * Builds a RedirectionStep only when the single action is a form that needs no interaction.
     * Any other shape becomes a generic step.
     */
    fun parseRedirectionStep(jsonObject: JSONObject, type: RepresentationType): HaapiRepresentation {
        fun parseGenericStep(): HaapiRepresentation = this.parseGenericStep(jsonObject, type)

        // Kotlin's assert checks only when JVM assertions are enabled. Otherwise a wrong type
        // passes through and parsing continues with it.
        assert(type == RepresentationType.REDIRECTION_STEP)

        val actions = jsonObject.list("actions", ActionParser::parse)

        // No actions or several actions cannot name a single redirect target.
        if (actions.size != 1) {
            return parseGenericStep()
        }

        val action = actions.first()

        if (action !is Action.Form) {
            return parseGenericStep()
        }

        // A form that needs interaction cannot be followed as a plain redirect.
        if (action.requiresInteraction()) {
            return parseGenericStep()
        }

        return RedirectionStep(
            redirectAction = action,
            metadata = MetadataParser.parse(jsonObject),
            actions = actions,
            properties = PropertiesParser.parse(jsonObject, type)
        )
    }

    /**
     * Picks the step's main action according to the polling status read from the properties. When
     * the properties or the required form are missing, the result is a generic step.
     */
    fun parsePollingStep(jsonObject: JSONObject, type: RepresentationType): HaapiRepresentation {
        fun parseGenericStep(): HaapiRepresentation = this.parseGenericStep(jsonObject, type)

        assert(type == RepresentationType.POLLING_STEP)

        val properties = PropertiesParser.parse(jsonObject, type)

        // The properties must parse as Properties.Polling, because the status below is read from
        // them.
        if (properties !is Properties.Polling) {
            return parseGenericStep()
        }

        val actions = jsonObject.list("actions", ActionParser::parse)
        val status = properties.status

        // The when covers all three statuses with no else, and each result needs a form action
        // matched by its own rule.
        return when (status) {
            PollingStatus.PENDING -> {
                // While pending, a poll form is required and a cancel form is optional.
                val pollAction = actions.findForm { it.isPollAction() }
                    ?: return parseGenericStep()
                val cancelAction = actions.findForm { it.isCancelAction() }
                PollingStep(
                    mainAction = pollAction,
                    cancelAction = cancelAction,
                    metadata = MetadataParser.parse(jsonObject),
                    actions = actions,
                    messages = jsonObject.list("messages", UserMessageParser::parse),
                    links = jsonObject.list("links", LinkParser::parse),
                    properties = properties,
                )
            }

            // When done, the main action is a form that passes isForm, and no cancel action is
            // offered.
            PollingStatus.DONE -> {
                val defaultAction = actions.findForm { it.isForm() }
                    ?: return parseGenericStep()
                PollingStep(
                    mainAction = defaultAction,
                    cancelAction = null,
                    metadata = MetadataParser.parse(jsonObject),
                    actions = actions,
                    messages = jsonObject.list("messages", UserMessageParser::parse),
                    links = jsonObject.list("links", LinkParser::parse),
                    properties = properties,
                )
            }

            PollingStatus.FAILED -> {
                // When failed, the predicate accepts every form, so any form becomes the main
                // action.
                val defaultAction = actions.findForm { true }
                    ?: return parseGenericStep()
                PollingStep(
                    mainAction = defaultAction,
                    cancelAction = null,
                    metadata = MetadataParser.parse(jsonObject),
                    actions = actions,
                    messages = jsonObject.list("messages", UserMessageParser::parse),
                    links = jsonObject.list("links", LinkParser::parse),
                    properties = properties,
                )
            }
        }
    }

    /**
     * Needs no type argument or shape check. The properties are always read as CONTINUE_SAME_STEP,
     * and the step carries no actions or links.
     */
    fun parseContinueSameStep(jsonObject: JSONObject): HaapiRepresentation {
        return ContinueSameStep(
            metadata = MetadataParser.parse(jsonObject),
            messages = jsonObject.list("messages", UserMessageParser::parse),
            properties = PropertiesParser.parse(jsonObject, type = RepresentationType.CONTINUE_SAME_STEP)
        )
    }

    /**
     * Unlike the other parsers, this one does not fall back to a generic step.
     */
    fun parseOauthAuthorizationResponse(jsonObject: JSONObject, type: RepresentationType): HaapiRepresentation {
        assert(type == RepresentationType.OAUTH_AUTHORIZATION_RESPONSE)

        val properties = PropertiesParser.parse(jsonObject, type)

        if (properties is Properties.OAuthAuthorizationResponse) {
            return OAuthAuthorizationResponseStep(
                metadata = MetadataParser.parse(jsonObject),
                messages = jsonObject.list("messages", UserMessageParser::parse),
                links = jsonObject.list("links", LinkParser::parse),
                properties = properties
            )
        }

        // Reached when the parsed properties are not the OAuthAuthorizationResponse subtype.
        throw ModelException("Invalid OauthAuthorizationResponse - incorrect properties")
    }

    /**
     * The shared fallback for every other parser. It keeps all actions, links, messages and
     * properties as parsed, together with the original type, inside a parsing block labelled
     * "Unknown".
     */
    fun parseGenericStep(jsonObject: JSONObject, type: RepresentationType): HaapiRepresentation =
        parsing("Unknown") {
            val metadata = MetadataParser.parse(jsonObject)
            val actions = jsonObject.list("actions", ActionParser::parse)
            val links = jsonObject.list("links", LinkParser::parse)
            val messages = jsonObject.list("messages", UserMessageParser::parse)
            val properties = PropertiesParser.parse(jsonObject, type)

            GenericRepresentationStep(
                metadata = metadata,
                actions = actions,
                links = links,
                messages = messages,
                properties = properties,
                type = type
            )
        }
}
