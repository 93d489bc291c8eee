/*
 * Shows a passkey (WebAuthn) registration or authentication step and runs it to completion.
 * onCreate takes a CredentialFactoryRepository from the saved state or the arguments, binds its
 * factories to this fragment, and builds a WebAuthnViewModel that wraps a Passkeys engine chosen
 * from the operation's action model. The view model posts each new flow state through LiveData.
 * handleStateChanged renders that state, launches credential requests through the platform or
 * cross-platform factory, and turns their results back into state events with transitionTo.
 * onCreate must finish before onViewCreated, because both lateinit fields it fills are read there.
 */
package se.braveto.identityserver.haapi.android.ui.widget.layouts

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.ProgressBar
import androidx.annotation.LayoutRes
import androidx.annotation.VisibleForTesting
import androidx.compose.runtime.internal.StabilityInferred
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.driver.IdsvrHaapiException
import se.braveto.identityserver.haapi.android.driver.UnrecoverableAction
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel
import se.braveto.identityserver.haapi.android.ui.widget.HaapiUIWidgetApplication
import se.braveto.identityserver.haapi.android.ui.widget.R
import se.braveto.identityserver.haapi.android.ui.widget.components.InfoView
import se.braveto.identityserver.haapi.android.ui.widget.internal.Event
import se.braveto.identityserver.haapi.android.ui.widget.internal.EventObserver
import se.braveto.identityserver.haapi.android.ui.widget.internal.Passkeys
import se.braveto.identityserver.haapi.android.ui.widget.internal.Passkeys.AuthenticationEngine
import se.braveto.identityserver.haapi.android.ui.widget.internal.Passkeys.RegistrationEngine
import se.braveto.identityserver.haapi.android.ui.widget.internal.ResourcesProvider
import se.braveto.identityserver.haapi.android.ui.widget.internal.UIWidgetFollowUpTag.HAAPI_UI_FLOW_FRAGMENT
import se.braveto.identityserver.haapi.android.ui.widget.internal.adapters.InteractionAdapter
import se.braveto.identityserver.haapi.android.ui.widget.internal.adapters.InteractionItemButton
import se.braveto.identityserver.haapi.android.ui.widget.internal.configureVerticalSeparation
import se.braveto.identityserver.haapi.android.ui.widget.internal.credentials.CredentialException
import se.braveto.identityserver.haapi.android.ui.widget.internal.credentials.CredentialFactoryRepository
import se.braveto.identityserver.haapi.android.ui.widget.internal.credentials.CredentialFactoryRepositoryImpl
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.WebAuthnAuthenticationOperationParameters
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.WebAuthnRegistrationOperationParameters
import se.braveto.identityserver.haapi.android.ui.widget.models.FormModel
import se.braveto.identityserver.haapi.android.ui.widget.models.InfoMessageModel
import se.braveto.identityserver.haapi.android.ui.widget.models.InteractionAction
import se.braveto.identityserver.haapi.android.ui.widget.models.InteractionItem
import se.braveto.identityserver.haapi.android.ui.widget.models.InteractionItemAction
import se.braveto.identityserver.haapi.android.ui.widget.models.LinkItemModel
import se.braveto.identityserver.haapi.android.ui.widget.models.ProblemModel
import se.braveto.identityserver.haapi.android.ui.widget.models.WebAuthnOperationModel
import se.braveto.identityserver.haapi.android.ui.widget.models.WebAuthnOperationParametersModel

/**
 * Provides a simple ui when a webauthn operation is received.
 *
 * The key of each InteractionItemButton is the name of a [Passkeys.Flow.StateEvent] that is
 * used to proceed with the flow when the button is pushed.
 */
@StabilityInferred(parameters = 0)
open class WebAuthnFragment @JvmOverloads constructor(
    @LayoutRes layoutId: Int = R.layout.hui_fragment_webauthn
) : HaapiFlowFragment<WebAuthnOperationModel>(layoutId), LinkItemModel.Callback {
    /**
     * Each of these view getters does a fresh lookup in the current view and returns null before
     * the view exists or after it is destroyed, so every use is null-safe.
     */
    private val infoView: InfoView?
        get() = view?.findViewById(R.id.hui_fragment_webauthn_info_view)

    private val progressBar: ProgressBar?
        get() = view?.findViewById(R.id.hui_fragment_webauthn_progress_bar)

    private val operationRecyclerView: RecyclerView?
        get() = view?.findViewById(R.id.hui_fragment_webauthn_recycler_view)

    private val linksRecyclerView: RecyclerView?
        get() = view?.findViewById(R.id.hui_fragment_webauthn_links_recycler_view)

    /**
     * Unlike the getters above, this lookup runs once in the hosting activity and is cached for
     * the fragment's lifetime. The cache holds whatever the first access found, including null.
     */
    private val coordinatorView: View? by lazy {
        activity?.findViewById(
            R.id.hui_activity_haapi_flow_coordinator_layout
        )
    }

    /**
     * Holds the registration success snackbar while it is shown, so that its OK action can dismiss
     * it and clear the reference.
     */
    private var snackbar: Snackbar? = null


    /**
     * Set in onCreate and read by every state handler, so nothing may touch it before onCreate has
     * run.
     */
    @VisibleForTesting
    internal
    lateinit var webAuthnViewModel: WebAuthnViewModel

    /**
     * Supplies the platform factory used in the Platform state and the FIDO2 factory used in the
     * CrossPlatform state.
     */
    private
    lateinit var credentialFactoryRepository: CredentialFactoryRepository

    /**
     * Starts as true and is replaced in onCreate by the application's widget configuration when
     * the application is a HaapiUIWidgetApplication. When it is false, DOM errors and
     * NOT_SUPPORTED failures lead to PasskeysNotSupported instead of Error.
     */
    private var usePasskeysBrowserFallback: Boolean = true

    /**
     * Link rows call back here after onViewCreated registers this fragment as
     * linkItemModelCallback.
     */
    override fun followLinkItemModel(linkItemModel: LinkItemModel) {
        follow(linkItemModel)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        @Suppress("UNCHECKED_CAST")
        super.onCreate(savedInstanceState)
        // The arguments come from newInstance, which stores the model through uiModelBundle.
        val uiModel =
            extractUIModelFromArguments() as WebAuthnOperationModel

        // The repository is looked up first in the saved state under this key, then in the
        // arguments. If neither has it, creation fails with IllegalStateException.
        val paramKey = "se.braveto.identityserver.haapi.android.ui.widget.fragment_haapi_flow.param"
        // From API 33 the typed getParcelable overload is used; older releases use the untyped
        // call and a nullable cast.
        val savedRepository = if (Build.VERSION.SDK_INT >= 33) {
            savedInstanceState?.getParcelable(paramKey, CredentialFactoryRepository::class.java)
        } else {
            @Suppress("DEPRECATION")
            savedInstanceState?.getParcelable<Parcelable>(paramKey) as CredentialFactoryRepository?
        }
        credentialFactoryRepository =
            savedRepository
                ?: extractOptionalParamFromArguments() as CredentialFactoryRepository?
                ?: throw IllegalStateException("CredentialFactory is missing for WebAuthnFragment")

        // Bind the credential factories to the current fragment instance.
        credentialFactoryRepository.cmFactory.setFragment(this)
        // The repository may be restored from saved state, so both factories are pointed at this
        // fragment instance again on every creation.
        credentialFactoryRepository.fido2CredentialFactory.setFragment(this)

        (activity?.application as? HaapiUIWidgetApplication)?.let { translator ->
            usePasskeysBrowserFallback =
                translator.widgetConfiguration.usePasskeysBrowserFallback
        }

        // Scoping the view model to this fragment lets it survive configuration changes. The
        // factory runs only on the first creation; a recreated fragment gets the existing
        // instance, which still holds the provider built here.
        webAuthnViewModel = ViewModelProvider(
            this,
            WebAuthnViewModelFactory(
                uiModel,
                object : ResourcesProvider {
                    // Strings are resolved through this fragment's resources at the moment of each
                    // call.
                    override fun getResString(resId: Int): String = resources.getString(resId)
                }
            )
        ).get(WebAuthnViewModel::class.java)
    }

    /**
     * Wires the lists, hands the view model a provider bound to the current fragment, subscribes
     * to state events, and redraws the current state.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The base class routes link taps through this callback to followLinkItemModel.
        linkItemModelCallback = this

        // Interaction rows get the themed spacing and fall back to hui_item_spacing; link rows
        // fall back to zero.
        operationRecyclerView?.let {
            configureVerticalSeparation(
                it,
                R.styleable.Theme_Haapi_Ui_Widget_BaseTheme_huiRecyclerViewInteractionItemVerticalSpacing,
                resources.getDimensionPixelOffset(R.dimen.hui_item_spacing)
            )
        }
        linksRecyclerView?.let {
            configureVerticalSeparation(
                it,
                R.styleable.Theme_Haapi_Ui_Widget_BaseTheme_huiRecyclerViewLinkVerticalSpacing,
                0
            )
        }
        // This adapter turns button pushes into state events through handlePushedButton.
        operationRecyclerView?.adapter = adapter


        // Observe the live event that the view model exposes.
        webAuthnViewModel.updateResourcesProvider(object : ResourcesProvider {
            override fun getResString(resId: Int): String = resources.getString(resId)
        })
        // Tying the observer to viewLifecycleOwner removes it when the view is destroyed, so state
        // changes never reach a torn-down view.
        webAuthnViewModel.liveState.observe(viewLifecycleOwner,
            EventObserver {
                // Live updates pass isRestoring = false, so the Platform and CrossPlatform states
                // really launch the credential request.
                handleStateChanged(it, false)
            }
        )

        // We restore the state of the ViewModel
        handleStateChanged(webAuthnViewModel.flowState, true)


    }

    /**
     * Apart from the base behaviour, this only logs the call.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        HaapiLogger.debug(
            javaClass,
            HAAPI_UI_FLOW_FRAGMENT,
            "${javaClass.simpleName} onSaveInstanceState was invoked."
        )
    }

    /**
     * Apart from the base behaviour, this only logs the call.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        HaapiLogger.debug(
            javaClass,
            HAAPI_UI_FLOW_FRAGMENT,
            "${javaClass.simpleName} onViewStateRestored was invoked."
        )
    }

    override fun hasLoading() = true

    override
    /**
     * Messages pass through aggregateUserCodeMessages first. The info view is hidden when nothing
     * is left and shown otherwise.
     */
    fun handleInfoMessageModels(infoMessageModels: List<InfoMessageModel>) {
        val messages =
            aggregateUserCodeMessages(infoMessageModels)
        infoView?.setInfoMessages(messages)
        infoView?.visibility = if (messages.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Hides the spinner and shows the problem's messages and links. When the problem carries no
     * links, the engine's link items are used instead. It always returns true.
     */
    override fun handleProblemModel(problemModel: ProblemModel): Boolean {
        HaapiLogger.info(
            javaClass,
            HAAPI_UI_FLOW_FRAGMENT,
            "A problemModel is handled: %s",
            problemModel.toJsonString()
        )
        progressBar?.visibility = View.GONE
        handleInfoMessageModels(problemModel.messageItems)
        handleLinkItemModels(
            problemModel.linkItems.ifEmpty {
                webAuthnViewModel.linkItemModels
            }
        )
        stopLoading()
        return true
    }

    override fun handleLinkItemModels(linkItems: List<LinkItemModel>) {
        // An empty list returns early, so any links already shown stay as they are.
        if (linkItems.isEmpty()) {
            return
        }

        // The adapter is attached again on each call before the new list is submitted.
        linksRecyclerView?.adapter = linksAdapter
        linksAdapter.submitList(linkItems)
        linksRecyclerView?.visibility = if (linkItems.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * A push remembers its button holder in weakLoadable and starts its spinner. The next
     * handleStateChanged stops that spinner. The weak reference keeps the fragment from holding a
     * recycled holder alive.
     */
    private val adapter =
        InteractionAdapter(
            onLoadingPush = { _, _ ->
                // Don't do anything
            },
            onPush = { buttonViewHolder, interaction ->
                this.weakLoadable = WeakReference(buttonViewHolder)
                buttonViewHolder.startLoading()
                handlePushedButton(interaction)
            }
        )

    /**
     * Button keys must equal a StateEvent constant name exactly. For example, the key "OnCancel"
     * becomes StateEvent.OnCancel, and an unknown key makes valueOf throw, which leads to OnError.
     */
    private fun handlePushedButton(clickedInteraction: InteractionItemButton) {
        try {
            val eventState = Passkeys.Flow.StateEvent.valueOf(clickedInteraction.key)
            // For OnAdditionalAction, the first InteractionItemAction in the button's FormModel is
            // stored as the trigger that the AdditionalAction state later submits. If the action
            // is not a FormModel, or the form has no such item, the trigger is left as it was.
            if (eventState == Passkeys.Flow.StateEvent.OnAdditionalAction) {
                HaapiLogger.info(
                    javaClass,
                    HAAPI_UI_FLOW_FRAGMENT,
                    "OnAdditionalAction: ${clickedInteraction.key}"
                )
                HaapiLogger.debug(
                    javaClass,
                    HAAPI_UI_FLOW_FRAGMENT,
                    "Additional action button pressed: $clickedInteraction"
                )
                (clickedInteraction.action as? FormModel)?.let {
                    HaapiLogger.debug(
                        javaClass,
                        HAAPI_UI_FLOW_FRAGMENT,
                        "Setting trigger action: $it"
                    )
                    webAuthnViewModel.additionalActionTrigger =
                        it.interactionItems.asSequence().filterIsInstance<InteractionItemAction>()
                            .firstOrNull()
                }
            }
            // The state change is not rendered here. It arrives later through liveState and
            // handleStateChanged.
            webAuthnViewModel.transitionTo(eventState)
        } catch (e: IllegalArgumentException) {
            // This catch also covers any IllegalArgumentException thrown from within transitionTo,
            // not only an unknown key.
            HaapiLogger.warning(
                javaClass,
                HAAPI_UI_FLOW_FRAGMENT,
                "A button was selected but the key was not a StateEvent: ${clickedInteraction.key}"
            )
            webAuthnViewModel.transitionTo(
                Passkeys.Flow.StateEvent.OnError
            )
        }
    }

    /**
     * The items, messages and links are read from the engine again each time, so every state
     * change redraws the lists from the engine's current content.
     */
    private fun updateView() {
        adapter.submitList(webAuthnViewModel.interactionItems())
        handleInfoMessageModels(webAuthnViewModel.messageItems())
        handleLinkItemModels(webAuthnViewModel.linkItemModels)
    }

    /**
     * Renders one flow state and performs its side effect. Some branches call transitionTo again,
     * and the resulting state is rendered later through liveState, not by recursion here.
     */
    private fun handleStateChanged(
        state: Passkeys.Flow.State,
        isRestoring: Boolean
    ) {
        HaapiLogger.info(
            javaClass,
            HAAPI_UI_FLOW_FRAGMENT,
            "Current state: $state"
        )
        // The spinner of the button that caused this change is stopped, and the reference is
        // dropped so it is stopped only once.
        weakLoadable?.get()?.stopLoading()
        weakLoadable = null
        updateView()
        if (state == Passkeys.Flow.State.Platform || state == Passkeys.Flow.State.CrossPlatform) {
            HaapiLogger.info(
                javaClass,
                HAAPI_UI_FLOW_FRAGMENT,
                "Launching credential flow ${this.webAuthnViewModel.engine.flowName}"
            )
        }
        when (state) {
            // start() makes the engine pick its first real state and posts it, which calls this
            // method again with that state.
            Passkeys.Flow.State.Init -> {
                hideContentView()
                webAuthnViewModel.start()
            }

            // Platform requests go through the platform factory. The request runs in
            // viewModelScope, so it is not cancelled when the fragment is recreated.
            Passkeys.Flow.State.Platform -> {
                hideContentView()
                // While restoring, the request launched earlier is still pending, so launching
                // again would open a second system prompt.
                if (isRestoring) {
                    return
                }
                val credentialFactory = this.credentialFactoryRepository.cmFactory
                this.webAuthnViewModel.viewModelScope.launch {
                    webAuthnViewModel.engine.let {
                        // For registration, requestPublicKey is preferred over platformPublicKey.
                        // If both are null, an ILLEGAL_STATE CredentialException is reported, and
                        // since it matches no special type in handleFailureCredentialFlow it ends
                        // in OnError. Any other engine type, such as the no-op engine, returns
                        // without a request, which leaves the spinner showing.
                        when (it) {
                            is RegistrationEngine -> {
                                (it.actionModel.requestPublicKey
                                    ?: it.actionModel.platformPublicKey)?.let { publicKey ->
                                    credentialFactory.createCredential(
                                        publicKey
                                    )
                                        .onSuccess { result -> this@WebAuthnFragment.handleSuccessfulCredentialFlow(result as WebAuthnRegistrationOperationParameters) }
                                        .onFailure { throwable ->
                                            this@WebAuthnFragment.handleFailureCredentialFlow(
                                                throwable
                                            )
                                        }
                                }
                                    ?: run {
                                        // This synthetic failure goes through the same path as a
                                        // real one.
                                        this@WebAuthnFragment.handleFailureCredentialFlow(
                                            CredentialException(
                                                CredentialException.Type.ILLEGAL_STATE,
                                                "Cannot create a credential without a public key.",
                                                null
                                            )
                                        )
                                    }
                            }

                            is AuthenticationEngine -> {
                                // Authentication always has a public key, so there is no null
                                // branch here.
                                credentialFactory.requestCredential(
                                    it.actionModel.publicKey
                                )
                                    .onSuccess { result -> this@WebAuthnFragment.handleSuccessfulCredentialFlow(result as WebAuthnAuthenticationOperationParameters) }
                                    .onFailure { throwable ->
                                        this@WebAuthnFragment.handleFailureCredentialFlow(
                                            throwable
                                        )
                                    }
                            }

                            else -> return@launch
                        }
                    }
                }
            }

            // Cross-platform requests use the FIDO2 factory and follow the same restoring rule as
            // Platform.
            Passkeys.Flow.State.CrossPlatform -> {
                hideContentView()
                if (isRestoring) {
                    return
                }
                val credentialFactory = this.credentialFactoryRepository.fido2CredentialFactory
                this.webAuthnViewModel.viewModelScope.launch {
                    webAuthnViewModel.engine.let {
                        when (it) {
                            is RegistrationEngine -> {
                                // Only crossPlatformPublicKey is used here. When it is null, the
                                // failure path reports ILLEGAL_STATE, which ends in OnError.
                                it.actionModel.crossPlatformPublicKey?.let { publicKey ->
                                    credentialFactory.createCredential(
                                        publicKey
                                    )
                                        .onSuccess { result -> this@WebAuthnFragment.handleSuccessfulCredentialFlow(result as WebAuthnRegistrationOperationParameters) }
                                        .onFailure { throwable ->
                                            this@WebAuthnFragment.handleFailureCredentialFlow(
                                                throwable
                                            )
                                        }
                                }
                                    ?: run {
                                        this@WebAuthnFragment.handleFailureCredentialFlow(
                                            CredentialException(
                                                CredentialException.Type.ILLEGAL_STATE,
                                                "Cannot create a credential without a public key.",
                                                null
                                            )
                                        )
                                    }
                            }

                            is AuthenticationEngine -> {
                                credentialFactory.requestCredential(
                                    it.actionModel.publicKey
                                )
                                    .onSuccess { result -> this@WebAuthnFragment.handleSuccessfulCredentialFlow(result as WebAuthnAuthenticationOperationParameters) }
                                    .onFailure { throwable ->
                                        this@WebAuthnFragment.handleFailureCredentialFlow(
                                            throwable
                                        )
                                    }
                            }

                            else -> return@launch
                        }
                    }
                }
            }

            // After a cancel, the flow moves to additional registration when the operation has
            // other actions, and to the options list otherwise.
            Passkeys.Flow.State.Cancel -> {
                if (this.webAuthnViewModel.hasAdditionalActions) {
                    webAuthnViewModel.transitionTo(
                        Passkeys.Flow.StateEvent.OnAdditionalRegistration
                    )
                } else {
                    webAuthnViewModel.transitionTo(
                        Passkeys.Flow.StateEvent.OnOptions
                    )
                }
            }

            Passkeys.Flow.State.Options -> {
                showContentView()
            }

            // Nothing is submitted when successfulParams is null. For registration with a
            // coordinator view, the submit is deferred to the snackbar; otherwise it happens at
            // once.
            Passkeys.Flow.State.Success -> {
                hideContentView()
                this.webAuthnViewModel.successfulParams?.let { params ->
                    if (webAuthnViewModel.engine is RegistrationEngine) {
                        val contextView = coordinatorView
                        if (contextView != null) {
                            // After a registration the result is submitted when the user taps OK,
                            // swipes the snackbar away or it times out after 3000 ms; any other
                            // dismissal submits nothing.
                            snackbar = Snackbar
                                .make(
                                    contextView,
                                    getString(R.string.hui_webauthn_registration_success_message),
                                    3000
                                )
                                .setTextColor(Color.WHITE)
                                .setActionTextColor(Color.WHITE)
                                .setAction(getText(R.string.hui_ok)) {
                                    // Dismissing by the action button gives a dismiss event other
                                    // than timeout or swipe, so the callback below does not submit
                                    // a second time.
                                    snackbar?.dismiss()
                                    snackbar = null
                                    submit(
                                        this.webAuthnViewModel.continueAction,
                                        params
                                    )
                                }
                            snackbar?.addCallback(object : Snackbar.Callback() {
                                override fun onDismissed(
                                    transientBottomBar: Snackbar?,
                                    event: Int
                                ) {
                                    // Only a timeout or a swipe submits here, because a tap on OK
                                    // already submitted and dismisses with a different event;
                                    // checking the event avoids submitting twice.
                                    if (event == Snackbar.Callback.DISMISS_EVENT_TIMEOUT ||
                                        event == Snackbar.Callback.DISMISS_EVENT_SWIPE
                                    ) {
                                        submit(
                                            this@WebAuthnFragment.webAuthnViewModel.continueAction,
                                            params
                                        )
                                    }
                                }
                            })

                            // Without a context, plain green is used as the background.
                            snackbar?.view?.setBackgroundColor(
                                context?.getColor(R.color.hui_spot_green_immutable) ?: Color.GREEN
                            )
                            snackbar?.show()
                            // Returning here keeps the direct submit below from also running while
                            // the snackbar is up.
                            return
                        }
                    }
                    // Authentication, or registration without a coordinator view, submits without
                    // confirmation.
                    submit(
                        this.webAuthnViewModel.continueAction,
                        params
                    )
                }
            }

            Passkeys.Flow.State.Error -> showContentView()

            // The error interaction's action is submitted with no parameters. If webAction is
            // null, because the error model is not a FormModel or its first item is not an
            // InteractionAction, the non-null assertion throws.
            Passkeys.Flow.State.Interruption -> {
                submit(
                    webAuthnViewModel.webAction!!,
                    mapOf()
                )
            }

            Passkeys.Flow.State.AdditionalRegistration -> {
                showContentView()
            }

            Passkeys.Flow.State.AdditionalAction -> {
                // A trigger exists only when an OnAdditionalAction button with a suitable
                // FormModel was pushed. It is cleared right after submitting, so returning to this
                // state does not submit it again.
                this@WebAuthnFragment.webAuthnViewModel
                    .additionalActionTrigger
                    ?.let { interaction ->
                        hideContentView()
                        submit(
                            interaction,
                            mapOf<String, String>()
                        )
                        this@WebAuthnFragment.webAuthnViewModel.additionalActionTrigger = null
                        return
                    }

                // Without a trigger, the content is shown again so the user can choose.
                HaapiLogger.info(
                    javaClass,
                    HAAPI_UI_FLOW_FRAGMENT,
                    "No additional action was triggered."
                )

                showContentView()
            }

            // Reports an unrecoverable configuration error to the parent through the INTERRUPT
            // fragment result, together with the localized message resolved when the view model
            // was created.
            Passkeys.Flow.State.PasskeysNotSupported -> {
                setFragmentResult(
                    "INTERRUPT",
                    Bundle().apply {
                        putSerializable("THROWABLE",
                            IdsvrHaapiException.Unrecoverable(
                                UnrecoverableAction.ModifyConfiguration(
                                    "The asset_statements or the server configuration is not correct."
                                ),
                                "unsupported_configuration_exception",
                                "The device or the server is incorrectly configured for Passkeys.",
                                "The device or the server is incorrectly configured for Passkeys. Check if AndroidManifest and server configuration for passkeys",
                                null
                            ))
                        putString("MESSAGE", webAuthnViewModel.passkeysNotSupportedMessage)
                    }
                )
            }

            Passkeys.Flow.State.Unknown -> {
                showContentView()
            }
        }
    }

    /**
     * Called from the credential coroutine. The raw result is logged only in masked form.
     */
    private fun handleSuccessfulCredentialFlow(result: WebAuthnOperationParametersModel) {
        HaapiLogger.info(
            javaClass,
            HAAPI_UI_FLOW_FRAGMENT,
            "... the credential flow is successful, sending credential parameters."
        )
        HaapiLogger.debug(
            javaClass,
            HAAPI_UI_FLOW_FRAGMENT,
            "... the credential flow is successful, sending credential parameters: ${
                HaapiLogger.maskedValue(
                    result
                )
            }"
        )
        // The parameters are stored in the view model before OnSuccess, because the Success branch
        // reads them from there, possibly in a recreated fragment.
        webAuthnViewModel.successfulParams = this.webAuthnViewModel.buildParametersResult(result)
        // Forward the results to the viewModel to trigger the state change.
        this.webAuthnViewModel.transitionTo(Passkeys.Flow.StateEvent.OnSuccess)
    }

    /**
     * Maps a failed credential request to a state event. USER_CANCELED_OR_INTERRUPTED and
     * NO_CREDENTIAL lead to OnCancel, and UNKNOWN leads to OnUnknown. A DOM error cause or
     * NOT_SUPPORTED leads to OnPasskeysNotSupported only when the browser fallback is off; every
     * other case leads to OnError.
     */
    private fun handleFailureCredentialFlow(throwable: Throwable) {
        HaapiLogger.error(
            javaClass,
            HAAPI_UI_FLOW_FRAGMENT,
            "... an exception occurred.",
            throwable
        )

        // Any other Throwable stores null here, clearing an exception kept from an earlier
        // attempt.
        webAuthnViewModel.credentialException = throwable as? CredentialException

        if (throwable is CredentialException) {
            if (throwable.type == CredentialException.Type.USER_CANCELED_OR_INTERRUPTED ||
                throwable.type == CredentialException.Type.NO_CREDENTIAL
            ) {
                webAuthnViewModel.transitionTo(
                    Passkeys.Flow.StateEvent.OnCancel
                )
                return
            }
            if (throwable.type == CredentialException.Type.UNKNOWN) {
                webAuthnViewModel.transitionTo(
                    Passkeys.Flow.StateEvent.OnUnknown
                )
                return
            }

            // For example, with the fallback off, a NOT_SUPPORTED failure reaches
            // PasskeysNotSupported; with it on, the same failure falls through to OnError.
            if (!usePasskeysBrowserFallback &&
                (throwable.cause is CreatePublicKeyCredentialDomException ||
                        throwable.type == CredentialException.Type.NOT_SUPPORTED)
            ) {
                webAuthnViewModel.transitionTo(
                    Passkeys.Flow.StateEvent.OnPasskeysNotSupported
                )
                return
            }
        }
        webAuthnViewModel.transitionTo(
            Passkeys.Flow.StateEvent.OnError
        )
    }

    /**
     * Content and spinner are mutually exclusive: this shows the content and hides the spinner,
     * and hideContentView does the reverse.
     */
    private fun showContentView() {
        progressBar?.visibility = View.GONE
        infoView?.visibility = View.VISIBLE
        operationRecyclerView?.visibility = View.VISIBLE
        linksRecyclerView?.visibility = View.VISIBLE
    }

    private fun hideContentView() {
        progressBar?.visibility = View.VISIBLE
        infoView?.visibility = View.GONE
        operationRecyclerView?.visibility = View.GONE
        linksRecyclerView?.visibility = View.GONE
    }

    internal
    /**
     * Implements Passkeys.Engine by forwarding to the engine chosen in init, and adds LiveData
     * notification to start and transitionTo. It also keeps values that must survive fragment
     * recreation, such as successfulParams and additionalActionTrigger.
     */
    class WebAuthnViewModel(
        private val model: WebAuthnOperationModel,
        resourcesProvider: ResourcesProvider
    ) : ViewModel(),
        Passkeys.Engine {
        val engine: Passkeys.Engine
        /**
         * start and transitionTo compare each new state with the last entry here before posting
         * it.
         */
        val recordStates: ArrayDeque<Passkeys.Flow.State> = ArrayDeque()
        /**
         * Resolved once in init with the first provider, so it keeps the language of the resources
         * in use at creation.
         */
        val passkeysNotSupportedMessage: String
        /**
         * Written by handleSuccessfulCredentialFlow and read by the Success state.
         */
        var successfulParams: Map<String, Any>? = null

        /**
         * Starts with Init, so an observer attached before any post sees Init first.
         */
        private val mutableLiveState = MutableLiveData<Event<Passkeys.Flow.State>>(
            Event(Passkeys.Flow.State.Init)
        )

        override var credentialException: CredentialException?
            get() = this.engine.credentialException
            set(value) {
                engine.credentialException = value
            }
        override val linkItemModels: List<LinkItemModel>
            get() = engine.linkItemModels

        init {
            // The operation's interaction model must be a FormModel; anything else makes
            // construction throw IllegalStateException.
            val interactionModel =
                model.interactionModel as? FormModel ?: throw IllegalStateException()

            // Registration actions get a RegistrationEngine with the error model and other
            // actions, and authentication actions get an AuthenticationEngine. Any other action
            // gets a no-op engine, for which the Platform and CrossPlatform branches do nothing.
            engine = when (val actionModel = model.actionModel) {
                is ClientOperationActionModel.WebAuthnRegistration -> {
                    RegistrationEngine(
                        actionModel,
                        model.errorInteractionModel,
                        model.otherActions,
                        interactionModel,
                        resourcesProvider
                    )
                }
                is ClientOperationActionModel.WebAuthnAuthentication -> {
                    AuthenticationEngine(
                        actionModel,
                        interactionModel,
                        resourcesProvider
                    )
                }
                else -> {
                    Passkeys.NoOpEngine()
                }
            }
            // postValue delivers on the main thread later. If several values are posted before
            // that, observers receive only the last one.
            mutableLiveState.postValue(Event(engine.flowState))
            passkeysNotSupportedMessage =
                resourcesProvider.getResString(R.string.hui_webauthn_passkeys_not_supported)
        }

        val liveState: LiveData<Event<Passkeys.Flow.State>>
            get() {
                return mutableLiveState
            }

        /**
         * Throws if the model's problem is null or not a ProblemModel.
         */
        val problemModel: ProblemModel
            get() = model.problem as ProblemModel

        val continueAction: InteractionAction
            get() {
                // Returns the first InteractionAction in the form. first throws
                // NoSuchElementException when the form has none.
                return (model.interactionModel as? FormModel)?.interactionItems?.first {
                    it is InteractionAction
                } as InteractionAction
            }

        val webAction: InteractionAction?
            get() {
                // Only the first item of the error form is checked. The result is null when that
                // item is not an InteractionAction or when the error model is not a FormModel.
                return (model.errorInteractionModel as? FormModel)?.interactionItems?.firstOrNull()
                    ?.let {
                        return (it as? InteractionAction)
                    }
            }

        /**
         * True when the operation lists other actions. The Cancel state uses it to choose between
         * additional registration and the options list.
         */
        val hasAdditionalActions: Boolean
            get() {
                return model.otherActions.isNotEmpty()
            }

        /**
         * Set by handlePushedButton and consumed, then cleared, by the AdditionalAction state.
         */
        var additionalActionTrigger: InteractionItemAction? = null

        override val flowState: Passkeys.Flow.State
            get() {
                return engine.flowState
            }

        override val flowName: Passkeys.Flow.Name
            get() {
                return engine.flowName
            }

        override val hasOptions: Boolean
            get() {
                return engine.hasOptions
            }

        override val visibleTexts: List<String>
            get() {
                return engine.visibleTexts
            }

        /**
         * The operation model turns the credential result into the parameter map that is submitted
         * with continueAction.
         */
        fun buildParametersResult(parameters: WebAuthnOperationParametersModel): Map<String, Any> {
            return model.buildParameters(parameters)
        }

        override fun onCleared() {
            super.onCleared()
            HaapiLogger.debug(
                javaClass,
                HAAPI_UI_FLOW_FRAGMENT,
                "ViewModel was cleared"
            )
        }

        /**
         * Posts the state returned by the engine unless it equals the last recorded state, and
         * returns that state either way.
         */
        override fun start(): Passkeys.Flow.State {
            return engine.start().also {
                if (recordStates.lastOrNull() != it) {
                    mutableLiveState.postValue(Event(it))
                }
            }
        }

        /**
         * The engine decides how the new provider is used; the view model only forwards it.
         */
        override fun updateResourcesProvider(resourcesProvider: ResourcesProvider) {
            engine.updateResourcesProvider(resourcesProvider = resourcesProvider)
        }

        /**
         * The engine computes the next state from the event. The result is posted to liveState
         * when it differs from the last recorded state and only logged otherwise.
         */
        override fun transitionTo(stateEvent: Passkeys.Flow.StateEvent): Passkeys.Flow.State {
            return engine.transitionTo(stateEvent).also {
                if (recordStates.lastOrNull() != it) {
                    mutableLiveState.postValue(Event(it))
                } else {
                    HaapiLogger.info(
                        javaClass,
                        HAAPI_UI_FLOW_FRAGMENT,
                        "Not updating the state because the result is the same: $liveState"
                    )
                }
            }
        }

        override fun interactionItems(): List<InteractionItem> {
            return engine.interactionItems()
        }

        override fun messageItems(): List<InfoMessageModel> {
            return engine.messageItems()
        }

        override fun problemModel(): ProblemModel? {
            return engine.problemModel()
        }
    }

    /**
     * Builds a WebAuthnViewModel from the operation model and provider. A request for any class
     * that WebAuthnViewModel cannot be assigned to throws IllegalArgumentException.
     */
    private class WebAuthnViewModelFactory(
        private val model: WebAuthnOperationModel,
        private val resourceProvider: ResourcesProvider
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val vmClass = WebAuthnViewModel::class.java
            if (modelClass.isAssignableFrom(vmClass)) {
                @Suppress("UNCHECKED_CAST")
                return WebAuthnViewModel(
                    model,
                    resourceProvider
                ) as T
            }
            throw IllegalArgumentException(
                "ViewModel should be of type WebAuthnOperation, but instead $modelClass"
            )
        }
    }

    internal companion object {
        /**
         * Stores the model and repository in the arguments, where onCreate reads them back with
         * extractUIModelFromArguments and extractOptionalParamFromArguments.
         */
        internal fun newInstance(
            model: WebAuthnOperationModel,
            credentialFactoryRepository: CredentialFactoryRepositoryImpl,
            @LayoutRes layoutId: Int = R.layout.hui_fragment_webauthn
        ): WebAuthnFragment {
            return WebAuthnFragment(layoutId).apply {
                arguments = uiModelBundle(model, credentialFactoryRepository)
            }
        }
    }
}
