package se.braveto.identityserver.haapi.android.ui.widget

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import java.time.Duration
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import se.braveto.identityserver.haapi.android.driver.ClientAuthenticationMethodConfiguration
import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.sdk.HaapiAccessor
import se.braveto.identityserver.haapi.android.sdk.HaapiAccessorFactory
import se.braveto.identityserver.haapi.android.sdk.models.ClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.HaapiResponse
import se.braveto.identityserver.haapi.android.sdk.models.Link
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.sdk.models.actions.FormActionModel
import se.braveto.identityserver.haapi.android.sdk.models.actions.SelectorActionModel
import se.braveto.identityserver.haapi.android.sdk.models.oauth.TokenResponse
import se.braveto.identityserver.haapi.android.ui.widget.internal.InjectedDispatchers
import se.braveto.identityserver.haapi.android.ui.widget.internal.UIWidgetFollowUpTag
import se.braveto.identityserver.haapi.android.ui.widget.models.AuthorizationRequestModel
import se.braveto.identityserver.haapi.android.ui.widget.models.ContinueSameModel
import se.braveto.identityserver.haapi.android.ui.widget.models.DataMappersFactory
import se.braveto.identityserver.haapi.android.ui.widget.models.HaapiDataMappersFactory
import se.braveto.identityserver.haapi.android.ui.widget.models.OauthModel
import se.braveto.identityserver.haapi.android.ui.widget.models.PollingModel
import se.braveto.identityserver.haapi.android.ui.widget.models.UIModel

@Suppress("WeakerAccess")
class HaapiFlowViewModel internal constructor(
    private val app: Application,
    private val widgetConfiguration: WidgetConfiguration,
    private val mappersFactory: DataMappersFactory,
    // Extracted to separated argument for testability.
    private val injectedDispatchers: InjectedDispatchers,
    private val savedStateHandle: SavedStateHandle?
) : AndroidViewModel(app) {

    /*
    `savedStateHandle` and the values mapped here are used to preserve state when the View
    (in particular, the Activity opening the WebView) is re-created.
     */
    companion object {
        private const val KEY_IS_LOADING = "is_loading"
        private const val KEY_UI_MODEL = "ui_model"
        private const val KEY_OAUTH_MODEL = "oauth_model"
        private const val KEY_ERROR_MODEL = "error_model"
        private const val KEY_HAAPI_ACCESSOR = "haapi_accessor"
        private const val KEY_CONTINUE_ACTION_FORM = "continue_action_form"
    }

    // Reports failures of the launched coroutines through `_liveError`.
    private val coroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
        if (throwable !is CancellationException) _liveError.postValue(throwable)
    }

    /**
     * These configuration values are read once at construction and do not follow later changes to
     * the configuration object.
     */
    internal val autoPollingDuration: Duration = widgetConfiguration.autoPollingDuration
    internal val isAutoRedirect = widgetConfiguration.haapiConfiguration.isAutoRedirect
    internal val authenticatorSelectionPresentation =
        widgetConfiguration.authenticationSelectionPresentation

    private var _liveUIModel: MutableLiveData<UIModel> = MutableLiveData()
    private var _liveOauthModel: MutableLiveData<OauthModel?> = MutableLiveData(null)
    private val _isLoading: MutableLiveData<Boolean> = MutableLiveData(false)

    /**
     * Exposed internally and mutable so that other components in this module can post errors to
     * the same observers.
     */
    internal var _liveError: MutableLiveData<Throwable?> = MutableLiveData(null)

    /*
    The continue action form of the last submitted form. It is kept so that a following `ContinueSameModel`
    can be converted into an `Interaction` model.
     */
    private var continueActionForm: Action.Form? = null

    /**
     * Null means the flow is closed or not started; every HAAPI and token command requires it to
     * be set.
     */
    internal var accessor: HaapiAccessor? = null

    init {
        HaapiLogger.debug(
            javaClass,
            UIWidgetFollowUpTag.HAAPI_UI_FLOW,
            "HaapiFlowViewModel is created with savedStateHandle: $savedStateHandle",
        )
        // With no handle or no stored flag, loading starts as false.
        val isLoading: Boolean = savedStateHandle?.get<Boolean>(KEY_IS_LOADING) ?: false
        _isLoading.value = isLoading

        val uiModel = savedStateHandle?.get<UIModel>(KEY_UI_MODEL)
        if (uiModel != null) {
            _liveUIModel.value = uiModel
        }

        val oauthModel = savedStateHandle?.get<OauthModel>(KEY_OAUTH_MODEL)
        if (oauthModel != null) {
            _liveOauthModel.value = oauthModel
        }

        val errorModel = savedStateHandle?.get<Throwable>(KEY_ERROR_MODEL)
        if (errorModel != null) {
            _liveError.value = errorModel
        }

        // Read as `Any?` and safe-cast, so a stored value of another type, or none, leaves
        // `accessor` null rather than throwing during construction.
        val savedAccessor = savedStateHandle?.get<Any?>(KEY_HAAPI_ACCESSOR) as? HaapiAccessor
        if (savedAccessor != null) {
            accessor = savedAccessor
        }

        val continueActionForm = savedStateHandle?.get<Action.Form?>(KEY_CONTINUE_ACTION_FORM)
        if (continueActionForm != null) {
            this.continueActionForm = continueActionForm
        }
    }

    // Immutable LiveData to expose to View
    val liveUIModel: LiveData<UIModel> get() = _liveUIModel
    val liveOauthModel: LiveData<OauthModel?> get() = _liveOauthModel
    val isLoading: LiveData<Boolean> get() = _isLoading
    val liveError: LiveData<Throwable?> get() = _liveError

    internal fun checkIfClosed() = accessor == null

    /**
     * Initiate the HAAPI flow, internally calling `startHaapi`.
     * Once the HAAPI flow has been initialised, a HAAPI Accessor object will have been created, and this method
     * cannot be called again, unless it was previously closed by calling `close()`.
     * @see [close]
     */
    fun start() {
        HaapiLogger.info(javaClass, UIWidgetFollowUpTag.HAAPI_UI_FLOW, "start() is invoked")

        viewModelScope.launch(injectedDispatchers.main) {
            try {
                createAccessor()
                startHaapi()
            } catch (e: Throwable) {
                // Failures from accessor creation or the start request are reported through
                // `liveError` rather than crashing the scope.
                coroutineExceptionHandler.handleException(this.coroutineContext, e)
            }
        }
    }

    /**
     * Closes the HAAPI flow. All cached data, including the HAAPI Accessor, will have been removed,
     * and the Accessor closed, so operations might need to be repeated. Specifically, `start` would need to be
     * called again.
     */
    fun close() {
        HaapiLogger.debug(
            javaClass,
            UIWidgetFollowUpTag.HAAPI_UI_FLOW,
            "close() was invoked."
        )
        // Only the running coroutines are cancelled; the scope itself stays usable, so a later
        // `start()` on this instance runs again.
        viewModelScope.coroutineContext.cancelChildren()  // Cancel coroutines invoked from viewModelScope
        // The accessor is nulled after closing, so `checkIfClosed()` returns true and later
        // commands fail in `accessorOrThrow` with an `IllegalStateException` reported through
        // `liveError`.
        accessor?.haapiManager?.close()
        accessor = null
    }

    /**
     * Executes the form submission with the provided parameters to HAAPI.
     * @param form The `FormActionModel` to submit
     * @param parameters The map with the key-value pair of the parameters from the Form
     * @see [FormActionModel]
     * @see [executeHaapi]
     */
    fun submit(
        form: FormActionModel,
        parameters: Map<String, Any> = mapOf()
    ) {
        HaapiLogger.info(javaClass, UIWidgetFollowUpTag.HAAPI_UI_FLOW, "submit() is invoked")
        HaapiLogger.debug(
            javaClass,
            UIWidgetFollowUpTag.HAAPI_UI_FLOW,
            "submit() is invoked for form: %s and params: %s",
            form,
            parameters.keys
        )
        // Only the first `Action.Form` among the continue actions is kept, and it is replaced on
        // every public submit, even when null, so a later `ContinueSameModel` always merges with
        // the most recent submission's form.
        continueActionForm = form.continueActions.filterIsInstance<Action.Form>().firstOrNull()
        executeHaapi("submit") { accessor, coroutineContext ->
            accessor.haapiManager.submitForm(form, parameters, coroutineContext)
        }
    }

    /**
     * Executes the GET request to HAAPI for the given link.
     * @param link The link to invoke the GET request to HAAPI.
     * @see [Link]
     * @see [executeHaapi]
     */
    fun followLink(link: Link) {
        HaapiLogger.info(javaClass, UIWidgetFollowUpTag.HAAPI_UI_FLOW, "followLink() is invoked")
        HaapiLogger.debug(
            javaClass,
            UIWidgetFollowUpTag.HAAPI_UI_FLOW,
            "followLink() is invoked for: %s",
            link
        )
        executeHaapi("followLink") { accessor, coroutineContext ->
            accessor.haapiManager.followLink(link, coroutineContext)
        }
    }

    /**
     * Select an authenticator: with HAAPI, this does not send a request to the server and only updates our UIModel.
     * This has an impact on rendering, but for logic purposes, once submitted, so long as it is a `Form` with the
     * fields having the right values, it will execute the intended action.
     * @param selectorActionModel the `SelectorActionModel` with the available UI models for the UI to display.
     * @return Unit, but [_liveError] and [_liveUIModel] will report errors and progress of the command, respectively.
     */
    internal fun select(selectorActionModel: SelectorActionModel) {
        HaapiLogger.info(
            javaClass,
            UIWidgetFollowUpTag.HAAPI_UI_FLOW,
            "select() without communication to server."
        )
        try {
            val uiModel =
                mappersFactory.mapRepresentationActionModelToInteraction(selectorActionModel)
            // The cast throws if the mapper returns a model that is not an `Interaction`; the
            // catch below turns that into an error on `liveError` instead of a crash.
            _liveUIModel.postValue(uiModel as UIModel.Interaction)
        } catch (e: Exception) {
            HaapiLogger.error(
                javaClass,
                UIWidgetFollowUpTag.HAAPI_UI_FLOW,
                "select() is invoked for $selectorActionModel but produces an error",
                e
            )
            // The original exception is logged only; observers receive a generic
            // `IllegalStateException` naming the selector model.
            _liveError.postValue(IllegalStateException("$selectorActionModel did not produce an UI.Model.Interaction"))
        }

    }

    /**
     * Executes the form submission for the tabs with the provided parameters to HAAPI.
     * This method should be used to submit an Action.Form embedded in a Representation that was obtained
     * from an authenticator other than the default one.
     * @param form The `FormActionModel` to submit
     * @param parameters The map with the key-value pair of the parameters from the Form
     * @param shouldUpdateLivedata Function where the response is analysed to check whether the response should update
     * the process in the logic layer or not. This is to controlled the domain that exists in the levels above.
     * @see [FormActionModel]
     */
    internal fun submit(
        form: FormActionModel,
        parameters: Map<String, Any>,
        shouldUpdateLivedata: (HaapiResponse) -> Boolean
    ) {
        HaapiLogger.info(
            javaClass,
            UIWidgetFollowUpTag.HAAPI_UI_FLOW,
            "submit() is invoked from Tabs."
        )
        HaapiLogger.debug(
            javaClass,
            UIWidgetFollowUpTag.HAAPI_UI_FLOW,
            "AuthenticatorTabsFragment submit() is invoked for form: %s and params: %s",
            form,
            parameters.keys
        )

        // Unlike `executeHaapi`, this path never toggles `isLoading`, so observers get no loading
        // state for tab submissions.
        viewModelScope.launch(injectedDispatchers.main) {
            try {
                val haapiResponse = accessorOrThrow("internal AuthenticatorTabs submit")
                    .haapiManager
                    .submitForm(form, parameters, injectedDispatchers.io + coroutineExceptionHandler)
                // The caller decides whether this response may replace the shared UI model; when
                // it returns false, the response is dropped and no model or error is posted.
                if (shouldUpdateLivedata(haapiResponse))
                    processHaapiResponse(haapiResponse)

            } catch (e: Exception) {
                coroutineExceptionHandler.handleException(this.coroutineContext, e)
            }
        }
    }

    /**
     * The step is mapped and posted synchronously on the calling thread, with no coroutine and no
     * loading flag.
     */
    internal fun setClientOperationStep(clientOperationStep: ClientOperationStep) =
        processHaapiResponse(clientOperationStep)

    /**
     * Exchanges the provided authorizationCode with the Authorization Server for Access Token, and updates the
     * OauthData LiveData with the mapped model.
     * @param authorizationCode the authorization code from the previous UI.Model data
     * @return Unit, but errors and the result will be sent to [_liveError] and [_liveOauthModel]
     * @see [AuthorizationRequestModel]
     * @see [executeTokenResponse]
     */
    fun fetchAccessToken(
        authorizationCode: String,
        additionalParameters: Map<String, String>? = null
    ) {
        HaapiLogger.info(javaClass, UIWidgetFollowUpTag.HAAPI_UI_FLOW, "Fetching Access Token.")
        HaapiLogger.debug(
            javaClass,
            UIWidgetFollowUpTag.HAAPI_UI_FLOW,
            "fetchAccessToken(...) is invoked."
        )

        executeTokenResponse("fetchAccessToken with authorizationCode") { accessor, coroutineContext ->
            accessor.oAuthTokenManager.fetchAccessToken(authorizationCode, additionalParameters, coroutineContext)
        }
    }

    /**
     * Refreshes the Access Token based on the provided refreshToken, and updates the OauthData LiveData with the
     * mapped model.
     * @param refreshToken the refresh token from the previous OauthData
     * @return Unit, but errors and the result will be sent to [_liveError] and [_liveOauthModel]
     * @see [OauthModel]
     * @see [executeTokenResponse]
     */
    fun refreshAccessToken(
        refreshToken: String,
        additionalParameters: Map<String, String>? = null
    ) {
        HaapiLogger.info(javaClass, UIWidgetFollowUpTag.HAAPI_UI_FLOW, "Refreshing Access Token.")
        HaapiLogger.debug(
            javaClass,
            UIWidgetFollowUpTag.HAAPI_UI_FLOW,
            "refreshAccessToken(...) - accessor: %s",
            accessor?.javaClass?.name
        )

        // A restored ViewModel may have no accessor because `start()` was never called after
        // re-creation; one is created first so the refresh can still run.
        if (accessor == null) {
            /*
            The ViewModel may have been re-created without a call to `start()`, so the `Accessor` is `null`.
            It is initialised first and then the desired operation is executed.
         */
            viewModelScope.launch(injectedDispatchers.main) {
                try {
                    HaapiLogger.debug(
                        javaClass,
                        UIWidgetFollowUpTag.HAAPI_UI_FLOW,
                        "Creating new HaapiAccessor."
                    )
                    // `createAccessor` suspends, so the refresh is only scheduled after the
                    // accessor is assigned; calling `refreshToken` directly while it is null would
                    // make `accessorOrThrow` fail.
                    createAccessor()
                    refreshToken(refreshToken, additionalParameters)
                } catch (e: Exception) {
                    HaapiLogger.error(
                        javaClass,
                        UIWidgetFollowUpTag.HAAPI_UI_FLOW,
                        "Failed to create HaapiAccessor.",
                        e
                    )
                    coroutineExceptionHandler.handleException(this.coroutineContext, e)
                }
            }
        } else {
            refreshToken(refreshToken, additionalParameters)
        }
    }

    private suspend fun createAccessor() {
        // Any previous accessor is closed and dropped before the factory runs, so if creation
        // throws, `accessor` stays null and `checkIfClosed()` reports the flow as closed rather
        // than leaving a closed manager in place.
        accessor?.haapiManager?.close().also { accessor = null }

        val newAccessor = HaapiAccessorFactory(widgetConfiguration.haapiConfiguration)
            .setDcrConfiguration(widgetConfiguration.dcrConfiguration)
            .setClientAuthenticationMethodConfiguration(
                widgetConfiguration.clientAuthenticationMethodConfiguration
                    ?: ClientAuthenticationMethodConfiguration.None
            )
            .create(coroutineContext = injectedDispatchers.io + coroutineExceptionHandler)

        accessor = newAccessor
    }

    private fun accessorOrThrow(methodName: String) = accessor ?: throw IllegalStateException(
        "Haapi Accessor is not initialised in $methodName"
    )

    private fun startHaapi() {
        HaapiLogger.info(javaClass, UIWidgetFollowUpTag.HAAPI_UI_FLOW, "Starting Haapi Flow.")
        HaapiLogger.debug(javaClass, UIWidgetFollowUpTag.HAAPI_UI_FLOW, "startHaapi() is invoked.")
        executeHaapi("startHaapi") { accessor, coroutineContext ->
            accessor.haapiManager.start(coroutineContext = coroutineContext)
        }
    }

    private fun refreshToken(refreshToken: String, additionalParameters: Map<String, String>?) {
        HaapiLogger.debug(
            javaClass,
            UIWidgetFollowUpTag.HAAPI_UI_FLOW,
            "refreshToken(...) is invoked."
        )

        executeTokenResponse("refreshToken") { accessor, coroutineContext ->
            accessor.oAuthTokenManager.refreshAccessToken(refreshToken, additionalParameters, coroutineContext)
        }
    }

    /**
     * Wrapper for the HAAPI Command.
     * As the command will be executed, this wrapper runs the `Command`, sets the Loading flag on and off accordingly,
     * and processes the response.
     * Once a response has been received, it gets internally forwarded to $KEY_UI_MODEL LiveData for observers
     * or $KEY_ERROR_MODEL if there's an error.
     * @param command Return type is `HaapiResponse`, and represents a command that will be executed to HAAPI
     * as an extension of `HaapiAccessor` HaapiManager
     * @return Unit but errors will be passed to [_liveError]
     * @see [processHaapiResponse]
     */
    private fun executeHaapi(
        methodName: String,
        command: suspend (HaapiAccessor, CoroutineContext) -> HaapiResponse
    ) {
        _isLoading.postValue(true)

        viewModelScope.launch(injectedDispatchers.main) {
            try {
                val result = accessorOrThrow(methodName).let { accessor ->
                    ensureActive()
                    command(accessor, injectedDispatchers.io + coroutineExceptionHandler)
                }
                // Checked again after the command returns so a response that arrives after
                // cancellation is not mapped or posted to observers.
                ensureActive()
                _isLoading.postValue(false)
                processHaapiResponse(result)
            } catch (e: Exception) {
                HaapiLogger.error(
                    javaClass,
                    UIWidgetFollowUpTag.HAAPI_UI_FLOW,
                    "Failed to execute Haapi request.",
                    e
                )
                coroutineExceptionHandler.handleException(this.coroutineContext, e)
            } finally {
                // Runs on success, failure and cancellation alike, so the loading flag is never
                // left on; the earlier reset on success is a duplicate post of the same value.
                _isLoading.postValue(false)
            }
        }
    }

    /**
     * Wrapper for the HAAPI Token Command.
     * As the command will be executed, this wrapper runs the `Command`, sets the Loading flag on and off accordingly,
     * and processes the response.
     * Once a response has been received, it gets internally forwarded to $KEY_OAUTH_MODEL LiveData or [_liveError] if there's an error.
     * @param command Return type is `TokenResponse`, and represents a command that will be executed to HAAPI
     * as an extension of `HaapiAccessor` HaapiManager
     * @return Unit but errors will be passed to [_liveError]
     */
    private fun executeTokenResponse(
        methodName: String,
        command: suspend (HaapiAccessor, CoroutineContext) -> TokenResponse
    ) {

        _isLoading.postValue(true)
        viewModelScope.launch(injectedDispatchers.main) {
            try {
                val result = accessorOrThrow(methodName).let { accessor ->
                    ensureActive()
                    command(accessor, injectedDispatchers.io + coroutineExceptionHandler)
                }
                ensureActive()
                _isLoading.postValue(false)
                _liveOauthModel.postValue(mappersFactory.mapTokenResponseToOAuth(result))
            } catch (e: Exception) {
                HaapiLogger.error(
                    javaClass,
                    UIWidgetFollowUpTag.HAAPI_UI_FLOW,
                    "Failed to execute Token request.",
                    e
                )
                coroutineExceptionHandler.handleException(this.coroutineContext, e)
            } finally {
                _isLoading.postValue(false)
            }
        }
    }


    /**
     * First, the `HaapiResponse` is mapped to a `UIModel`.
     * Then, it is posted to `_liveUIModel`, which is observed by the `View` and causes the UI to update.
     * Once a response has been received, it gets internally forwarded to $KEY_UI_MODEL LiveData or [_liveError] if there's an error.
     * @param haapiResponse this can be any `HaapiResponse`, and will always be mapped to `UIModel`
     * @return Unit
     * @see [DataMappersFactory]
     */
    private fun processHaapiResponse(haapiResponse: HaapiResponse) {
        // Mapping happens outside the try, so an exception from the mapper is not converted into a
        // `liveError` value here and instead propagates to the caller's coroutine handler.
        var newModel: UIModel = mappersFactory.mapHaapiResponseToModel(haapiResponse)
        val currentModel = this.liveUIModel.value
        HaapiLogger.info(
            javaClass,
            UIWidgetFollowUpTag.HAAPI_UI_FLOW,
            "Handling a new HaapiResponse"
        )

        try {
            /**
             * Auto-handling the AuthorizationRequestModel because we have an Authorization Code and a valid Accessor
             * to handle it automatically. For SDK making use of this API, there are Authorization Codes available
             * for the caller to handle on their own.
             */
            if (newModel is AuthorizationRequestModel) {
                HaapiLogger.debug(
                    javaClass,
                    UIWidgetFollowUpTag.HAAPI_UI_FLOW,
                    "Auto-Handling fetchAccessToken."
                )
                fetchAccessToken(newModel.code)
                return
            }

            /*
            Situation:
            - The `newModel` is a PollingModel, and the current one is also a `PollingModel`
            - Both were comprised in the same body.actions within a Representation, which seems to indicate
            nothing has changed after a Polling elapsed and the current threshold was reached; it needs to continue
            polling.

            Solution: do not propagate and ignore because there's no reason to update the existing UI.
             */
            if (newModel is PollingModel && currentModel is PollingModel) {
                // Two equal polling models mean the poll produced no change, so nothing is posted
                // and the UI is not re-rendered; unequal polling models fall through and are
                // posted normally.
                if (newModel == currentModel) {
                    return
                }
            }

            /**
             * Subtle HAAPI detail with representations in the context of `UIModel`s. `ContinueSameModel`s
             * require the `ContinueActionForm` associated to the original `Interaction.StandardSubmitModel`
             * in order to implement a follow-up request.
             * Because of this requirement, it is stored in the ViewModel so it can be accessed whenever
             * a `ContinueSameModel` is the result of another action.
             */
            if (newModel is ContinueSameModel &&
                continueActionForm != null &&
                currentModel is UIModel.Interaction &&
                mappersFactory is HaapiDataMappersFactory
            ) {
                HaapiLogger.debug(
                    javaClass,
                    UIWidgetFollowUpTag.HAAPI_UI_FLOW,
                    "A ContinueSameModel has been merged a continueActionForm from the current FormModel."
                )
                newModel =
                    mappersFactory.mapActionFormAndContinueSameModelAndModelInteractionToInteraction(
                        continueActionForm!!,
                        newModel,
                        currentModel
                    )
            }

            HaapiLogger.debug(
                javaClass,
                UIWidgetFollowUpTag.HAAPI_UI_FLOW,
                "Received a new HaapiResponse: %s",
                haapiResponse
            )
            // Post the value and update the View
            _liveUIModel.postValue(newModel)
        } catch (exception: Exception) {
            HaapiLogger.error(
                javaClass,
                UIWidgetFollowUpTag.HAAPI_UI_FLOW,
                "Haapi Response did not produce a valid UI.Model.",
                exception
            )
            // The original exception's message is appended so the posted error still carries the
            // mapper's reason.
            _liveError.postValue(IllegalStateException("$haapiResponse did not produce an UI.Model. - ${exception.message}"))
        }
    }

    /**
     * If the ViewModel is being destroyed, the `SavedStateHandle`, which is provided by the VM, preserves the state of all the LiveData variables.
     */
    override fun onCleared() {
        super.onCleared()
        HaapiLogger.debug(
            javaClass,
            UIWidgetFollowUpTag.HAAPI_UI_FLOW,
            "onCleared() was invoked."
        )

        // State is written only when the ViewModel is cleared; values changed after this are not
        // persisted.
        saveStateToSaveStateHandle(savedStateHandle)
        // The accessor's key store alias is freed for the next flow of the process.
        close()
    }

    internal fun saveStateToSaveStateHandle(savedStateHandle: SavedStateHandle?) {
        // Set the data in savedStateHandle that can be used in case of a forced destroy on a ViewModel.
        savedStateHandle?.set(KEY_IS_LOADING, _isLoading.value)
        // Values are stored even when null, so a null here overwrites any earlier saved value for
        // that key.
        savedStateHandle?.set(KEY_UI_MODEL, _liveUIModel.value)
        savedStateHandle?.set(KEY_OAUTH_MODEL, _liveOauthModel.value)
        savedStateHandle?.set(KEY_ERROR_MODEL, _liveError.value)
        savedStateHandle?.set(KEY_CONTINUE_ACTION_FORM, continueActionForm)
        HaapiLogger.debug(
            javaClass,
            UIWidgetFollowUpTag.HAAPI_UI_FLOW,
            "viewModel savedStateHandle is set: $savedStateHandle"
        )
    }
}
