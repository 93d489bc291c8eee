/*
 * Drives the passkey screens for registration and authentication. A small state machine lists
 * which events may move the flow between states. Each engine turns the current state, the
 * server-supplied action model and the last credential failure into the buttons, texts, messages
 * and problem models the UI shows. An engine starts in Init, and start() must run to move it to
 * its first real step; later events go through transitionTo(). interactionItems(), messageItems(),
 * problemModel() and visibleTexts are rebuilt on every call from flowState and
 * credentialException, so a caller re-reads them after each transition or after setting a new
 * exception.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel
import se.braveto.identityserver.haapi.android.ui.widget.R
import se.braveto.identityserver.haapi.android.ui.widget.internal.adapters.InteractionItemButton
import se.braveto.identityserver.haapi.android.ui.widget.internal.adapters.InteractionItemButtonType
import se.braveto.identityserver.haapi.android.ui.widget.internal.adapters.InteractionItemSection
import se.braveto.identityserver.haapi.android.ui.widget.internal.adapters.InteractionItemTextContent
import se.braveto.identityserver.haapi.android.ui.widget.internal.credentials.CredentialException
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.InfoMessage
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.Problem
import se.braveto.identityserver.haapi.android.ui.widget.models.FormModel
import se.braveto.identityserver.haapi.android.ui.widget.models.HandleableProblemType
import se.braveto.identityserver.haapi.android.ui.widget.models.InfoMessageModel
import se.braveto.identityserver.haapi.android.ui.widget.models.InteractionItem
import se.braveto.identityserver.haapi.android.ui.widget.models.InteractionItemAction
import se.braveto.identityserver.haapi.android.ui.widget.models.LinkItemModel
import se.braveto.identityserver.haapi.android.ui.widget.models.MessageStyleAttribute
import se.braveto.identityserver.haapi.android.ui.widget.models.ProblemModel
import se.braveto.identityserver.haapi.android.ui.widget.models.UIModel

/**
 * Groups the flow definitions, the engine contract and its implementations under one internal
 * namespace; nothing here keeps shared state, because the state machine is handed out through a
 * getter.
 */
internal object Passkeys {

    object Flow {

        /**
         * Tells which flow an engine runs; BaseEngine only stores it, and AuthenticationEngine
         * lets the caller replace its default value.
         */
        enum class Name {
            REGISTRATION,
            AUTHENTICATION
        }

        /**
         * Parcelable, so a state can be written to a Parcel or Bundle. Success, Interruption,
         * AdditionalAction and PasskeysNotSupported have no outgoing transition below, so once
         * reached they stay the machine's state.
         */
        @Parcelize
        enum class State : Parcelable {
            Init,
            Options,
            Platform,
            CrossPlatform,
            Error,
            Success,
            Interruption,
            AdditionalRegistration,
            AdditionalAction,
            Cancel,
            Unknown,
            PasskeysNotSupported
        }

        /**
         * Events are the only input to the machine. An event with no transition registered for the
         * current state is not Valid, and BaseEngine.transitionTo then returns that transition's
         * fromState.
         */
        @Parcelize
        enum class StateEvent : Parcelable {
            OnOptions,           // User requested options -> Options
            OnPlatform,          // Start platform flow -> Platform
            OnCrossPlatform,     // Start cross-platform flow -> CrossPlatform
            OnSuccess,           // Platform/CrossPlatform success -> Success
            OnInterruption,      // Error/Unknown -> Interruption
            OnError,             // Platform/CrossPlatform/AdditionalRegistration error -> Error
            OnCancel,            // User canceled operation -> Cancel
            OnRestart,           // User requested restart from Error -> Init
            OnAdditionalRegistration, // Start additional registration -> AdditionalRegistration
            OnAdditionalAction,  // AdditionalRegistration -> AdditionalAction
            /**
             * Registered only from Platform and CrossPlatform. From Unknown the flow can leave
             * with OnInterruption, OnPlatform or OnCrossPlatform.
             */
            OnUnknown,             // Start Unknown
            OnPasskeysNotSupported // Start PasskeysNotSupported
        }

        /**
         * A getter, so every read builds a new machine starting at Init, and each engine
         * constructed below gets its own independent machine. Some gaps in the table: Options has
         * no OnCancel, AdditionalRegistration offers OnPlatform but not OnCrossPlatform, and Error
         * can go back to Init through OnRestart, which lets start() choose a path again.
         */
        val passkeysStateMachine: StateMachine<State, StateEvent>
            get() = StateMachine.Builder<State, StateEvent>(State.Init)
                .transition(State.Init, StateEvent.OnPlatform, State.Platform)
                .transition(State.Init, StateEvent.OnOptions, State.Options)
                .transition(State.Init, StateEvent.OnCrossPlatform, State.CrossPlatform)
                .transition(
                    State.Init,
                    StateEvent.OnAdditionalRegistration,
                    State.AdditionalRegistration
                )
                .transition(State.Options, StateEvent.OnPlatform, State.Platform)
                .transition(State.Options, StateEvent.OnCrossPlatform, State.CrossPlatform)
                .transition(
                    State.Options,
                    StateEvent.OnAdditionalRegistration,
                    State.AdditionalRegistration
                )
                .transition(State.Platform, StateEvent.OnSuccess, State.Success)
                .transition(State.Platform, StateEvent.OnError, State.Error)
                .transition(State.Platform, StateEvent.OnCancel, State.Cancel)
                .transition(State.Platform, StateEvent.OnUnknown, State.Unknown)
                .transition(State.CrossPlatform, StateEvent.OnSuccess, State.Success)
                .transition(
                    State.Platform, StateEvent.OnPasskeysNotSupported,
                    State.PasskeysNotSupported
                )
                .transition(State.CrossPlatform, StateEvent.OnError, State.Error)
                .transition(State.CrossPlatform, StateEvent.OnCancel, State.Cancel)
                .transition(State.CrossPlatform, StateEvent.OnUnknown, State.Unknown)
                .transition(
                    State.Error,
                    StateEvent.OnInterruption,
                    State.Interruption
                ) // This is for handling interruption in case of an error
                .transition(
                    State.CrossPlatform,
                    StateEvent.OnPasskeysNotSupported,
                    State.PasskeysNotSupported
                )
                .transition(
                    State.Error,
                    StateEvent.OnRestart,
                    State.Init
                ) // On error, user wants to restart the process.
                .transition(
                    State.AdditionalRegistration,
                    StateEvent.OnPlatform,
                    State.Platform
                ) // once they return to AdditionalRegistration state, the flows should follow as they would

                .transition(State.AdditionalRegistration, StateEvent.OnError, State.Error)
                .transition(
                    State.AdditionalRegistration,
                    StateEvent.OnAdditionalAction,
                    State.AdditionalAction
                )
                .transition(
                    State.Cancel,
                    StateEvent.OnAdditionalRegistration,
                    State.AdditionalRegistration
                )
                .transition(State.Cancel, StateEvent.OnOptions, State.Options)
                .transition(State.Cancel, StateEvent.OnCrossPlatform, State.CrossPlatform)
                .transition(
                    State.Cancel,
                    StateEvent.OnPlatform,
                    State.Platform
                ) // User has just cancelled, perform again
                .transition(
                    State.Unknown,
                    StateEvent.OnInterruption,
                    State.Interruption
                )
                .transition(State.Unknown, StateEvent.OnPlatform, State.Platform)
                .transition(State.Unknown, StateEvent.OnCrossPlatform, State.CrossPlatform)
                .build()

    }

    /**
     * A flat list of every string the engine currently shows; BaseEngine computes it from its
     * interaction, message and link items.
     */
    interface DisplayedTexts {
        // Represents any and all texts that are displayed in texts, text fields, and edit text fields.
        val visibleTexts: List<String>
    }

    /**
     * The contract the UI drives. credentialException is writable: the owner stores the last
     * credential failure here, and the item builders read it to add error buttons and messages.
     * flowState is read-only and changes only through start() and transitionTo().
     */
    interface Engine : DisplayedTexts {
        val flowName: Flow.Name
        var credentialException: CredentialException?
        val flowState: Flow.State
        val linkItemModels: List<LinkItemModel>
        val hasOptions: Boolean

        fun start(): Flow.State
        fun updateResourcesProvider(resourcesProvider: ResourcesProvider)
        fun transitionTo(stateEvent: Flow.StateEvent): Flow.State
        fun interactionItems(): List<InteractionItem>
        fun messageItems(): List<InfoMessageModel>
        fun problemModel(): ProblemModel?
    }

    /**
     * An inert engine with fixed answers. transitionTo ignores its event and returns Options,
     * start returns Init while flowState stays Options, and every item list is empty.
     */
    class NoOpEngine : Engine {
        override val flowName: Flow.Name = Flow.Name.REGISTRATION
        override var credentialException: CredentialException? = null
        override val flowState: Flow.State = Flow.State.Options
        override val linkItemModels: List<LinkItemModel> = emptyList()
        override val hasOptions: Boolean = false
        override fun start(): Flow.State = Flow.State.Init
        override fun updateResourcesProvider(resourcesProvider: ResourcesProvider) {}
        override fun transitionTo(stateEvent: Flow.StateEvent): Flow.State = Flow.State.Options

        override fun interactionItems(): List<InteractionItem> = emptyList()
        override fun messageItems(): List<InfoMessageModel> = emptyList()
        override fun problemModel(): ProblemModel? = null
        override val visibleTexts: List<String>
            get() = emptyList()
    }

    /**
     * Holds the state machine privately and reads flowState from it live. Subclasses take
     * super.interactionItems() and add the buttons for their own flow, so section headers and
     * error handling live only here.
     */
    open class BaseEngine(
        override val flowName: Flow.Name,
        private val stateMachine: StateMachine<Flow.State, Flow.StateEvent>,
        val formModel: FormModel,
        var resourcesProvider: ResourcesProvider
    ) : Engine {
        /**
         * Null means no failure, and then neither interactionItems() nor messageItems() adds
         * anything driven by an exception.
         */
        override var credentialException: CredentialException? = null
        /**
         * Always false here; the subclasses compute it from their action models.
         */
        override val hasOptions = false

        override val flowState
            get() = stateMachine.state

        /**
         * The label of the first InteractionItemSection in the form. It is null when there is
         * none, and then interactionItems() adds no section.
         */
        val title
            get() = formModel.interactionItems.find { it is InteractionItemSection }?.label

        /**
         * Read from the form on each access, not copied.
         */
        override val linkItemModels
            get() = formModel.linkItems

        /**
         * Does not transition; it only reports the current state. Subclasses call it to detect
         * Init, and in any other state they return this value unchanged.
         */
        override fun start() = stateMachine.state

        /**
         * Only affects strings resolved afterwards; lists already built keep the texts they were
         * made with.
         */
        override fun updateResourcesProvider(resourcesProvider: ResourcesProvider) {
            this.resourcesProvider = resourcesProvider
        }

        /**
         * Delegates to the machine. A Valid result gives toState, and any other result gives
         * fromState. For example, OnSuccess while in Options has no registered transition, so the
         * call returns the state it was tried from.
         */
        override fun transitionTo(stateEvent: Flow.StateEvent): Flow.State {
            return when (val transition = stateMachine.transition(stateEvent)) {
                is StateMachine.Transition.Valid -> transition.toState
                else -> transition.fromState
            }
        }

        /**
         * Builds a new list on each call. It holds the section header first, then at most one
         * interruption button driven by credentialException.
         */
        override fun interactionItems(): List<InteractionItem> {
            return buildList {
                title?.let {
                    // In AdditionalRegistration the label is blanked but the key keeps the title,
                    // so the section stays identifiable while showing no heading text.
                    val additionalRegistrationTitle = when (flowState) {
                        Flow.State.AdditionalRegistration -> ""
                        else -> it
                    }
                    add(
                        InteractionItemSection(
                            key = it,
                            label = additionalRegistrationTitle
                        )
                    )
                }
                credentialException?.run {
                    when (type) {
                        // These two types add no button. USER_CANCELED_OR_INTERRUPTED gets a retry
                        // message in messageItems, and TIMEOUT falls into messageItems' generic
                        // error branch.
                        CredentialException.Type.USER_CANCELED_OR_INTERRUPTED,
                        CredentialException.Type.TIMEOUT -> {
                            /* no button; reported through messageItems */
                        }

                        else -> {
                            // Other failure types add a button only in Error or Unknown. For
                            // example, NO_CREDENTIAL while still in Platform adds nothing here.
                            when (flowState) {
                                Flow.State.Error,
                                Flow.State.Unknown -> {
                                    // The actionName spells the StateEvent OnInterruption, which
                                    // the machine accepts from both Error and Unknown. The action
                                    // is a data-less NoAction.
                                    add(
                                        InteractionItemButton(
                                            actionName = "OnInterruption",
                                            label = resourcesProvider.getResString(R.string.hui_webauthn_error_button_text),
                                            action = Passkeys.NoAction(),
                                            buttonType = InteractionItemButtonType.SECONDARY,
                                            null
                                        )
                                    )
                                }

                                else -> {}
                            }
                        }
                    }

                }
            }
        }


        /**
         * Collects messages from two sources, in order: the form's own messages while in
         * AdditionalRegistration, then at most one message mapped from credentialException's type.
         */
        override fun messageItems(): List<InfoMessageModel> {

            return buildList {
                if (flowState == Flow.State.AdditionalRegistration) {
                    // Copies each form message's text and style into an InfoMessage tagged
                    // "OnAdditionalRegistration"; the five remaining constructor arguments are
                    // null.
                    formModel.messageItems.forEach { infoMessageModel ->
                        add(
                            InfoMessage(
                                infoMessageModel.text,
                                infoMessageModel.messageStyleAttribute,
                                "OnAdditionalRegistration",
                                null,
                                null,
                                null,
                                null,
                                null
                            )
                        )
                    }
                }
                credentialException?.run {
                    when (this.type) {
                        // Cancel or interrupt gives an INFO retry message tagged "OnRestart", the
                        // name of the event that takes Error back to Init.
                        CredentialException.Type.USER_CANCELED_OR_INTERRUPTED -> {
                            add(
                                InfoMessage(
                                    resourcesProvider.getResString(R.string.hui_webauthn_retry_message_text),
                                    MessageStyleAttribute.INFO,
                                    "OnRestart",
                                    null,
                                    null,
                                    null,
                                    null,
                                    null
                                )
                            )

                        }

                        // Uses INFO style although the message is tagged "OnError".
                        CredentialException.Type.NO_CREDENTIAL -> {
                            add(
                                InfoMessage(
                                    resourcesProvider.getResString(R.string.hui_webauthn_no_credentials_message),
                                    MessageStyleAttribute.INFO,
                                    "OnError",
                                    null,
                                    null,
                                    null,
                                    null,
                                    null
                                )
                            )
                        }

                        // Uses ERROR style with the placement error text.
                        CredentialException.Type.UNKNOWN -> {
                            add(
                                InfoMessage(
                                    resourcesProvider.getResString(R.string.hui_webauthn_error_placement_message_text),
                                    MessageStyleAttribute.ERROR,
                                    "OnError",
                                    null,
                                    null,
                                    null,
                                    null,
                                    null
                                )
                            )
                        }

                        else -> {
                            // Covers every other type, TIMEOUT included. It checks the exception
                            // message for two phrases, ignoring case; a null message makes both
                            // checks false, so it ends in the generic branch. For example, "RP ID
                            // cannot be validated" matches the second phrase.
                            if (this.message?.contains("incoming request cannot be validated", true) == true ||
                                this.message?.contains("rp id cannot be validated", true) == true
                            ) {
                                // Either phrase selects the asset-links error text.
                                add(
                                    InfoMessage(
                                        resourcesProvider.getResString(R.string.hui_webauthn_assetlinks_error_message),
                                        MessageStyleAttribute.ERROR,
                                        "OnError",
                                        null,
                                        null,
                                        null,
                                        null,
                                        null
                                    )
                                )
                            } else {
                                // Used for any message that matches neither phrase.
                                add(
                                    InfoMessage(
                                        resourcesProvider.getResString(R.string.hui_webauthn_error_message_text),
                                        MessageStyleAttribute.ERROR,
                                        "OnError",
                                        null,
                                        null,
                                        null,
                                        null,
                                        null
                                    )
                                )
                            }
                        }
                    }

                }
            }
        }

        /**
         * Returns a problem only in Error or Interruption, and null otherwise. Each call rebuilds
         * messageItems(), so the problem carries messages for the current exception. The form
         * title is a fixed literal rather than a resource string, and the message is empty.
         */
        override fun problemModel(): ProblemModel? =
            when (flowState) {
                Flow.State.Error, Flow.State.Interruption -> Problem(
                    message = "",
                    formTitle = "WebAuthn is unable to continue or has been interrupted",
                    messageItems = messageItems(),
                    linkItems = linkItemModels,
                    handledTypes = HandleableProblemType.InvalidInputProblem
                )

                else -> null
            }

        /**
         * Recomputed on every read in this order: interaction labels, then message texts, then
         * link texts. Because interactionItems() is dispatched dynamically, a subclass's extra
         * buttons are included.
         */
        override val visibleTexts: List<String>
            get() = buildList {
                addAll(interactionItems().map { it.label })
                addAll(messageItems().map { it.text.toString() })
                addAll(linkItemModels.map { it.text.toString() })
            }
    }

    /**
     * errorModel and otherActions are read only in start() and in the AdditionalRegistration
     * branch of interactionItems().
     */
    class RegistrationEngine(
        val actionModel: ClientOperationActionModel.WebAuthnRegistration,
        val errorModel: UIModel.Interaction?,
        val otherActions: List<UIModel.Interaction>,
        formModel: FormModel,
        resourcesProvider: ResourcesProvider
    ) : BaseEngine(
        Flow.Name.REGISTRATION,
        Flow.passkeysStateMachine,
        formModel,
        resourcesProvider
    ) {
        /**
         * True only when both keys are present; with a single key the flow has one path and shows
         * no choice.
         */
        override val hasOptions: Boolean
            get() = actionModel.platformPublicKey != null && actionModel.crossPlatformPublicKey != null

        /**
         * From Init it fires exactly one event, in this precedence: any otherActions, then
         * requestPublicKey, then both keys, then the platform key, then cross-platform. For
         * example, with no otherActions, no requestPublicKey, a platform key and no cross-platform
         * key, OnPlatform gives Platform.
         */
        override fun start(): Flow.State {
            return when (super.start()) {
                Flow.State.Init -> {
                    // Any entry at all sends the flow to AdditionalRegistration, even entries that
                    // are not FormModel and later produce no button.
                    if (otherActions.isNotEmpty()) {
                        transitionTo(Flow.StateEvent.OnAdditionalRegistration)
                    } else {

                        // The last branch picks CrossPlatform even when crossPlatformPublicKey is
                        // also null.
                        when {
                            (actionModel.requestPublicKey != null) -> {
                                transitionTo(Flow.StateEvent.OnPlatform)
                            }

                            (hasOptions) -> {
                                transitionTo(Flow.StateEvent.OnOptions)
                            }

                            actionModel.platformPublicKey != null -> {
                                transitionTo(Flow.StateEvent.OnPlatform)
                            }

                            else -> {
                                transitionTo(Flow.StateEvent.OnCrossPlatform)
                            }
                        }
                    }
                }

                else -> {
                    // Not in Init, so a repeated start() fires no event and returns the current
                    // state.
                    return super.start()
                }
            }
        }

        /**
         * Starts from the base items and appends state-specific buttons. States not listed below
         * get only the base items.
         */
        override fun interactionItems(): List<InteractionItem> {
            val items = super.interactionItems().toMutableList()
            when (flowState) {
                // The same buttons serve as the first choice, after a cancel and after Unknown.
                // The machine accepts both OnPlatform and OnCrossPlatform from all three states.
                Flow.State.Options, Flow.State.Cancel, Flow.State.Unknown -> {
                    // Without both keys, a single retry button is added. For example, with only
                    // crossPlatformPublicKey set and no requestPublicKey, its actionName is
                    // "OnCrossPlatform".
                    if (!hasOptions) {
                        items.add(
                            InteractionItemButton(
                                if (actionModel.requestPublicKey != null || actionModel.platformPublicKey != null) {
                                    "OnPlatform"
                                } else {
                                    "OnCrossPlatform"
                                },
                                resourcesProvider.getResString(R.string.hui_webauthn_retry_button_text),
                                actionModel,
                                InteractionItemButtonType.PRIMARY,
                                null
                            )
                        )
                    } else {
                        // hasOptions already requires platformPublicKey, so this condition holds
                        // whenever it is reached. Each option adds a button followed by its
                        // description, both tagged with the same event name.
                        if (actionModel.platformPublicKey != null || actionModel.requestPublicKey != null) {
                            items.addAll(
                                listOf(
                                    InteractionItemButton(
                                        "OnPlatform",
                                        resourcesProvider.getResString(R.string.hui_webauthn_platform_button_text),
                                        actionModel,
                                        InteractionItemButtonType.PRIMARY,
                                        null
                                    ),
                                    InteractionItemTextContent(
                                        "OnPlatform",
                                        resourcesProvider.getResString(R.string.hui_webauthn_platform_message_text)
                                    )
                                )
                            )
                        }

                        // Also always true here, because hasOptions requires
                        // crossPlatformPublicKey.
                        if (actionModel.crossPlatformPublicKey != null) {
                            items.addAll(
                                listOf(
                                    InteractionItemButton(
                                        "OnCrossPlatform",
                                        resourcesProvider.getResString(R.string.hui_webauthn_crossplatform_button_text),
                                        actionModel,
                                        InteractionItemButtonType.PRIMARY,
                                        null
                                    ),
                                    InteractionItemTextContent(
                                        "OnCrossPlatform",
                                        resourcesProvider.getResString(R.string.hui_webauthn_crossplatform_message_text)
                                    )
                                )
                            )
                        }

                    }
                }

                // The primary button uses "OnPlatform", the only event that leads from
                // AdditionalRegistration into a credential flow. A null title or literal gives an
                // empty label, and first() throws NoSuchElementException when continueActions is
                // empty.
                Flow.State.AdditionalRegistration -> {
                    val okButtonText = actionModel.continueActions.first().title?.literal ?: ""
                    items.add(
                        InteractionItemButton(
                            actionName = "OnPlatform",
                            label = okButtonText,
                            action = actionModel,
                            buttonType = InteractionItemButtonType.PRIMARY,
                            null
                        )
                    )

                    (errorModel as? FormModel)?.let {
                        // Added only when errorModel is a FormModel. It takes the label of that
                        // form's first interaction item, and first() throws if the form has no
                        // items.
                        items.add(
                            InteractionItemButton(
                                actionName = "OnAdditionalAction",
                                label = errorModel.interactionItems.first().label,
                                action = errorModel,
                                buttonType = InteractionItemButtonType.SECONDARY,
                                null
                            )
                        )
                    }


                    // Entries that are not FormModel are skipped. A FormModel adds a TEXT button
                    // only if its items include an InteractionItemAction, yet the label still
                    // comes from the first item, which need not be that action.
                    otherActions.forEach { uiModel ->
                        (uiModel as? FormModel)?.let {
                            uiModel.interactionItems?.let {
                                if (uiModel.interactionItems.any { it is InteractionItemAction }) {
                                    items.add(
                                        InteractionItemButton(
                                            actionName = "OnAdditionalAction",
                                            label = uiModel.interactionItems.first().label,
                                            action = uiModel,
                                            buttonType = InteractionItemButtonType.TEXT,
                                            null
                                        )
                                    )
                                }
                            }
                        }
                    }

                }

                else -> {}
            }

            return items
        }
    }

    /**
     * flowName defaults to AUTHENTICATION but can be overridden. The engine gets its own machine
     * from the passkeysStateMachine getter.
     */
    class AuthenticationEngine(
        val actionModel: ClientOperationActionModel.WebAuthnAuthentication,
        formModel: FormModel,
        resourcesProvider: ResourcesProvider,
        flowName: Flow.Name = Flow.Name.AUTHENTICATION
    ) : BaseEngine(
        flowName,
        Flow.passkeysStateMachine,
        formModel,
        resourcesProvider
    ) {
        /**
         * True only when both credential lists are non-empty.
         */
        override val hasOptions: Boolean
            get() = actionModel.publicKey.platformCredentials.isNotEmpty() && actionModel.publicKey.crossPlatformCredentials.isNotEmpty()

        /**
         * From Init, discoverable credentials take precedence over the lists. For example, with
         * isDiscoverableCredential true and both lists empty, OnPlatform gives Platform.
         */
        override fun start(): Flow.State {
            return when (super.start()) {
                Flow.State.Init -> {
                    when {
                        actionModel.publicKey.isDiscoverableCredential -> {
                            transitionTo(Flow.StateEvent.OnPlatform)
                        }

                        hasOptions -> {
                            transitionTo(Flow.StateEvent.OnOptions)
                        }

                        actionModel.publicKey.platformCredentials.isNotEmpty() -> {
                            transitionTo(Flow.StateEvent.OnPlatform)
                        }

                        else -> {
                            // Reached when the platform list is empty and the credential is not
                            // discoverable, including when both lists are empty.
                            transitionTo(Flow.StateEvent.OnCrossPlatform)
                        }
                    }
                }

                else -> {
                    return super.start()
                }
            }
        }

        /**
         * Appends option buttons after the base items only in Options, Cancel and Unknown.
         */
        override fun interactionItems(): List<InteractionItem> {
            val items = super.interactionItems().toMutableList()
            when (flowState) {
                Flow.State.Options, Flow.State.Cancel, Flow.State.Unknown -> {
                    val platformCredentials = actionModel.publicKey.platformCredentials
                    val crossPlatformCredentials = actionModel.publicKey.crossPlatformCredentials

                    // Exactly one non-empty list gives a single retry button; both non-empty or
                    // both empty fall to the else branch.
                    if (platformCredentials.isEmpty() && crossPlatformCredentials.isNotEmpty() ||
                        platformCredentials.isNotEmpty() && crossPlatformCredentials.isEmpty()
                    ) {
                        // there is a singular option
                        items.add(
                            InteractionItemButton(
                                if (platformCredentials.isNotEmpty()) {
                                    "OnPlatform"
                                } else {
                                    "OnCrossPlatform"
                                },
                                resourcesProvider.getResString(R.string.hui_webauthn_retry_button_text),
                                actionModel,
                                InteractionItemButtonType.PRIMARY,
                                null
                            )
                        )
                    } else {
                        // show all options
                        if (platformCredentials.isNotEmpty() || (platformCredentials.isEmpty() && crossPlatformCredentials.isEmpty())) {
                            // if both are empty then we default to platform
                            items.addAll(
                                listOf(
                                    InteractionItemButton(
                                        "OnPlatform",
                                        resourcesProvider.getResString(R.string.hui_webauthn_platform_button_text),
                                        actionModel,
                                        InteractionItemButtonType.PRIMARY,
                                        null
                                    ),
                                    InteractionItemTextContent(
                                        "OnPlatform",
                                        resourcesProvider.getResString(R.string.hui_webauthn_platform_message_text)
                                    )
                                )
                            )
                        }

                        // For example, when both lists are empty only the platform pair is added,
                        // and this block adds nothing.
                        if (crossPlatformCredentials.isNotEmpty()) {
                            items.addAll(
                                listOf(
                                    InteractionItemButton(
                                        "OnCrossPlatform",
                                        resourcesProvider.getResString(R.string.hui_webauthn_crossplatform_button_text),
                                        actionModel,
                                        InteractionItemButtonType.PRIMARY,
                                        null
                                    ),
                                    InteractionItemTextContent(
                                        "OnCrossPlatform",
                                        resourcesProvider.getResString(R.string.hui_webauthn_crossplatform_message_text)
                                    )
                                )
                            )
                        }
                    }
                }

                else -> {}
            }

            return items
        }
    }

    /**
     * A Parcelable with no properties. The interruption button in BaseEngine uses it as its
     * action, so that button carries no model.
     */
    @Parcelize
    class NoAction() : Parcelable
}
