package se.braveto.identityserver.haapi.android.ui.widget

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.BundleCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.sdk.models.Link
import se.braveto.identityserver.haapi.android.sdk.models.actions.FormActionModel
import se.braveto.identityserver.haapi.android.sdk.models.actions.SelectorActionModel
import se.braveto.identityserver.haapi.android.ui.widget.internal.UIOperationErrorRoute
import se.braveto.identityserver.haapi.android.ui.widget.internal.UIWidgetFollowUpTag.HAAPI_UI_FLOW
import se.braveto.identityserver.haapi.android.ui.widget.layouts.AuthenticatorTabsFragment
import se.braveto.identityserver.haapi.android.ui.widget.layouts.HaapiFlowFragment
import se.braveto.identityserver.haapi.android.ui.widget.layouts.UpdatableModelFragment
import se.braveto.identityserver.haapi.android.ui.widget.layouts.linkItemModel
import se.braveto.identityserver.haapi.android.ui.widget.layouts.pairOfInteractionActionAndMap
import se.braveto.identityserver.haapi.android.ui.widget.models.ContinueSameModel
import se.braveto.identityserver.haapi.android.ui.widget.models.FormOperationModel
import se.braveto.identityserver.haapi.android.ui.widget.models.OauthModel
import se.braveto.identityserver.haapi.android.ui.widget.models.ProblemModel
import se.braveto.identityserver.haapi.android.ui.widget.models.SelectorModel
import se.braveto.identityserver.haapi.android.ui.widget.models.UIModel
import se.braveto.identityserver.haapi.android.ui.widget.models.WebAuthnOperationModel

/**
 * Runs a login flow and returns its result to the app that started it (`startActivityForResult` or an
 * ActivityResultContracts.StartActivityForResult launcher). The app's Application implements
 * [HaapiUIWidgetApplication], which gives the configuration.
 *
 * Results: [RESULT_OK] with the tokens ([OauthModel.Token]) under [EXTRA_OAUTH_MODEL]; [RESULT_CANCELED] with an
 * [OauthModel.Error] under [EXTRA_OAUTH_MODEL], a [Throwable] under [EXTRA_THROWABLE], a flow-ending
 * [UIModel.Problem] under [EXTRA_PROBLEM], or no extra when the user left the flow.
 *
 * Each step of the flow is shown by the fragment that [fragmentResolver] gives for its model. Client operations
 * (such as an external browser or the BankID app) are launched, and the redirect back to this activity
 * ([onNewIntent]) continues the flow.
 */
open class HaapiFlowActivity : AppCompatActivity() {

    /** Gives the fragment of each model; an app may override it with a customized [HaapiFlowFragmentResolver]. */
    @OptIn(ExperimentalHaapiApi::class)
    open val fragmentResolver: FragmentResolver = HaapiFlowFragmentResolver()

    private lateinit var viewModel: HaapiFlowViewModel
    private lateinit var widgetConfiguration: WidgetConfiguration
    private lateinit var progressBar: ProgressBar
    private var dialog: AlertDialog? = null

    /** The operation launched last, whose redirect back to the app is submitted. */
    private var pendingOperation: UIModel.Operation? = null

    /** The model shown before a recreation, which the view model hands again and which is not shown twice. */
    private var restoredUIModel: UIModel? = null

    /**
     * Only a HaapiFlowFragment in the main container counts. This is null when the container is
     * empty or holds another fragment type.
     */
    private val currentFragment: HaapiFlowFragment<*>?
        get() = supportFragmentManager.findFragmentById(R.id.hui_activity_haapi_flow_fragment_container) as? HaapiFlowFragment<*>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hui_activity_haapi_flow)
        progressBar = findViewById(R.id.hui_activity_haapi_flow_progress_bar)
        // Throws ClassCastException when the app's Application does not implement
        // HaapiUIWidgetApplication.
        widgetConfiguration = (application as HaapiUIWidgetApplication).widgetConfiguration
        // The slide-in runs only on first creation, so a rotation does not replay it.
        if (savedInstanceState == null && widgetConfiguration.presentationMode == PresentationMode.MODAL) {
            @Suppress("DEPRECATION")
            overridePendingTransition(com.google.android.material.R.anim.design_bottom_sheet_slide_in, 0)
        }
        // Restored so that a redirect arriving after the activity was recreated still submits the
        // operation launched before.
        pendingOperation = savedInstanceState?.let {
            BundleCompat.getParcelable(it, KEY_PENDING_OPERATION, UIModel.Operation::class.java)
        }

        // The fragments that need the view model get it from this activity, so it is created here first.
        viewModel = ViewModelProvider(this, HaapiFlowViewModelFactory(application))[HaapiFlowViewModel::class.java]
        // The fragment manager has already restored that model's fragment. Remembering the model
        // lets the observer skip it when LiveData redelivers it, instead of replacing the
        // fragment.
        if (savedInstanceState != null) {
            restoredUIModel = viewModel.liveUIModel.value
        }

        // Fragments post their actions under HaapiFlowFragment.className.
        supportFragmentManager.setFragmentResultListener(HaapiFlowFragment.className, this) { _, bundle ->
            handleFragmentResult(bundle)
        }
        // Sent by WebAuthnFragment. Without a Throwable in the bundle, the flow still ends, with
        // an IllegalStateException.
        supportFragmentManager.setFragmentResultListener(INTERRUPT, this) { _, bundle ->
            @Suppress("DEPRECATION")
            val throwable = bundle.getSerializable(INTERRUPT_THROWABLE) as? Throwable
                ?: IllegalStateException("The flow was interrupted.")
            handleError(throwable, bundle.getString(INTERRUPT_MESSAGE))
        }
        // Back is always intercepted, so leaving goes through interrupt() and its optional
        // confirmation.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = interrupt()
        })

        // The check is by identity: only the redelivered instance is skipped, and only once. An
        // equal model posted later is still handled.
        viewModel.liveUIModel.observe(this) { model ->
            if (model === restoredUIModel) {
                restoredUIModel = null
            } else {
                handleUIModel(model)
            }
            // Runs after the fragment changes, so hasLoading() is asked of the fragment now shown.
            updateProgress()
        }
        viewModel.isLoading.observe(this) { isLoading ->
            updateProgress()
            // When the view model stops loading, the fragment's own spinners stop too, including
            // after an error that brings no new model.
            if (!isLoading) {
                currentFragment?.stopLoading()
            }
        }
        // Null values are skipped, such as the LiveData's initial one.
        viewModel.liveError.observe(this) { throwable -> throwable?.let { handleError(it) } }
        viewModel.liveOauthModel.observe(this) { oauthModel -> oauthModel?.let { handleOauthModel(it) } }

        // Started once: not again when the activity is recreated over a running flow.
        if (savedInstanceState == null || viewModel.checkIfClosed() && viewModel.liveUIModel.value == null) {
            viewModel.start()
        }
    }

    /**
     * The redirect back from a launched operation (such as the external browser) carries its result, which is
     * submitted with the operation's form.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Only a form operation submits a result. Without one, the new intent just replaces
        // getIntent().
        val operation = pendingOperation as? FormOperationModel ?: return
        // Cleared before submitting, so a second redirect does not submit the same operation
        // twice.
        pendingOperation = null
        HaapiLogger.debug(javaClass, HAAPI_UI_FLOW, "Submitting the result of %s", operation.formActionModel)
        viewModel.submit(operation.formActionModel, operation.buildParameters(intent))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores null when no operation is pending, which onCreate reads back as null.
        outState.putParcelable(KEY_PENDING_OPERATION, pendingOperation)
    }

    override fun onDestroy() {
        // Dismissed here so that no dialog window outlives the activity.
        dialog?.dismiss()
        super.onDestroy()
    }

    override fun finish() {
        super.finish()
        // Modal mode pairs the bottom-sheet slide-in from onCreate with this slide-out.
        if (widgetConfiguration.presentationMode == PresentationMode.MODAL) {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, com.google.android.material.R.anim.design_bottom_sheet_slide_out)
        }
    }

    private fun handleUIModel(model: UIModel) {
        HaapiLogger.debug(javaClass, HAAPI_UI_FLOW, "Handling %s", model.javaClass.simpleName)
        when (model) {
            is UIModel.Interaction -> handleInteraction(model)
            is UIModel.Operation -> handleOperation(model)
            is UIModel.Problem -> handleProblem(model)
        }
    }

    private fun handleInteraction(model: UIModel.Interaction) {
        when {
            // A shown fragment of the same model class takes the model in place, and nothing else
            // happens.
            updateCurrentFragment(model) -> Unit
            model is ContinueSameModel -> {
                val formModel = model.formModel
                // With no form, the messages go to the shown fragment. If no fragment is shown,
                // they are dropped.
                if (formModel == null) {
                    currentFragment?.handleInfoMessageModels(model.messageItems)
                } else if (currentFragment?.handleFormModel(formModel) != true) {
                    showFragment(fragmentResolver.getFragment(model))
                }
            }
            // In tabs presentation, selectors bypass fragmentResolver.
            model is SelectorModel &&
                viewModel.authenticatorSelectionPresentation == AuthenticatorSelectionPresentation.TABS ->
                showFragment(AuthenticatorTabsFragment.newInstance(model))
            else -> showFragment(fragmentResolver.getFragment(model))
        }
    }

    /** Gives [model] to the fragment shown when it takes the next model of its kind ([UpdatableModelFragment]). */
    private fun updateCurrentFragment(model: UIModel.Interaction): Boolean {
        val fragment = currentFragment
        // Classes must match exactly, so a subclass of the shown model's class gets a new
        // fragment.
        if (fragment !is UpdatableModelFragment<*> || fragment.extractUIModelFromArguments().javaClass != model.javaClass) {
            return false
        }
        @Suppress("UNCHECKED_CAST")
        (fragment as UpdatableModelFragment<UIModel>).update(model)
        return true
    }

    /**
     * A WebAuthn operation has its fragment. Any other operation launches its intent and shows its interaction
     * meanwhile; an operation whose interaction is already shown (the next poll) only updates it.
     */
    private fun handleOperation(operation: UIModel.Operation) {
        // WebAuthn runs inside its fragment, so no intent is launched and pendingOperation stays
        // unchanged.
        if (operation is WebAuthnOperationModel) {
            showFragment(fragmentResolver.getFragment(operation))
            return
        }
        val interactionModel = operation.interactionModel
        // A repeated operation whose interaction is already shown (a poll) only updates it and
        // launches nothing.
        if (interactionModel != null && updateCurrentFragment(interactionModel)) {
            return
        }
        val intent = operation.intent
        try {
            // A missing intent is turned into ActivityNotFoundException so that it goes through
            // the same error routes.
            startActivity(intent ?: throw ActivityNotFoundException("${operation.javaClass.simpleName} has no intent."))
            // Set only after startActivity succeeded, so a failed launch leaves nothing to submit
            // on redirect.
            pendingOperation = operation
            interactionModel?.let { handleInteraction(it) }
        } catch (e: ActivityNotFoundException) {
            HaapiLogger.error(javaClass, HAAPI_UI_FLOW, "The operation could not be launched.", e)
            // The scheme is null when there is no intent or no data URI.
            when (val route = UIOperationErrorRoute.resolve(operation, intent?.data?.scheme)) {
                // If the operation has no error interaction, nothing new is shown.
                UIOperationErrorRoute.ShowErrorInteraction -> operation.errorInteractionModel?.let { handleInteraction(it) }
                UIOperationErrorRoute.ShowProblem, is UIOperationErrorRoute.ShowNoRoutesProblem -> handleProblem(operation.problem)
                is UIOperationErrorRoute.FallbackToInteraction -> handleInteraction(route.operation.interactionModel)
            }
        }
    }

    /**
     * A critical problem, or one that is no [ProblemModel], ends the flow; the fragment shown takes the others,
     * else a problem fragment shows them.
     */
    private fun handleProblem(problem: UIModel.Problem) {
        val problemModel = problem as? ProblemModel
        if (problemModel == null || problemModel.type?.isCritical == true) {
            // The problem type's string resource wins over the server's message.
            val message = problemModel?.type?.messageKeyId?.let { getString(it) } ?: problem.message
            endWithFeedback(problem.title, message, Intent().putExtra(EXTRA_PROBLEM, problem))
        } else if (currentFragment?.handleProblemModel(problemModel) != true) {
            showFragment(fragmentResolver.getFragment(problemModel))
        }
    }

    private fun handleError(throwable: Throwable, message: String? = null) {
        HaapiLogger.error(javaClass, HAAPI_UI_FLOW, "The flow ends with an error.", throwable)
        // A caller's message, such as the INTERRUPT one, wins over the throwable's own.
        endWithFeedback(null, message ?: throwable.message, Intent().putExtra(EXTRA_THROWABLE, throwable))
    }

    private fun handleOauthModel(oauthModel: OauthModel) {
        // Only tokens give RESULT_OK. An OauthModel.Error ends with RESULT_CANCELED but still
        // carries the model.
        finishWith(if (oauthModel is OauthModel.Token) RESULT_OK else RESULT_CANCELED, Intent().putExtra(EXTRA_OAUTH_MODEL, oauthModel))
    }

    private fun handleFragmentResult(bundle: Bundle) {
        // A link is checked first. A bundle with neither a link nor an interaction action is
        // ignored.
        val linkItemModel = bundle.linkItemModel()
        if (linkItemModel != null) {
            (linkItemModel.action as? Link)?.let { viewModel.followLink(it) }
                ?: HaapiLogger.warning(javaClass, HAAPI_UI_FLOW, "A link without a Link action cannot be followed.")
            return
        }
        val (interactionAction, parameters) = bundle.pairOfInteractionActionAndMap() ?: return
        when (val action = interactionAction.action) {
            is FormActionModel -> viewModel.submit(action, parameters)
            is SelectorActionModel -> viewModel.select(action)
            else -> {
                HaapiLogger.warning(javaClass, HAAPI_UI_FLOW, "%s cannot be submitted.", action.javaClass.simpleName)
                // Stops the fragment's loading, since no request is sent that would end it.
                currentFragment?.stopLoading()
            }
        }
    }

    /** Leaving the flow, after the user confirms when the configuration asks so. */
    private fun interrupt() {
        if (!widgetConfiguration.shouldConfirmInterruptionFlow) {
            finishWith(RESULT_CANCELED, null)
            return
        }
        // Kept in dialog so onDestroy can dismiss it. Cancel just closes the dialog and the flow
        // goes on.
        dialog = MaterialAlertDialogBuilder(this)
            .setMessage(R.string.hui_haapi_flow_interruption_message)
            .setPositiveButton(R.string.hui_ok) { _, _ -> finishWith(RESULT_CANCELED, null) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Ends the flow with [data], first showing the error when the configuration asks so. */
    private fun endWithFeedback(title: String?, message: String?, data: Intent) {
        if (!widgetConfiguration.shouldAutoHandleFlowErrorFeedback) {
            finishWith(RESULT_CANCELED, data)
            return
        }
        // Any dialog already shown is dismissed, so only the error dialog remains.
        dialog?.dismiss()
        dialog = MaterialAlertDialogBuilder(this)
            .setTitle(title ?: getString(R.string.hui_haapi_flow_error_generic_title))
            .setMessage(message)
            .setPositiveButton(R.string.hui_ok) { _, _ -> finishWith(RESULT_CANCELED, data) }
            .setOnCancelListener { finishWith(RESULT_CANCELED, data) }
            .show()
    }

    private fun finishWith(resultCode: Int, data: Intent?) {
        // Makes repeated calls harmless, such as a dialog button after the flow already ended. The
        // view model is closed and the result set only once.
        if (isFinishing) return
        viewModel.close()
        // The result must be set before finish() to reach the caller.
        setResult(resultCode, data)
        finish()
    }

    private fun showFragment(fragment: Fragment) {
        // Fragments placed in other containers are removed with the old fragment, so none is left
        // behind.
        supportFragmentManager.beginTransaction().apply {
            // Fragments that the one shown put into its own containers (GenericFragment) go with it.
            supportFragmentManager.fragments
                .filter { it is HaapiFlowFragment<*> && it.id != R.id.hui_activity_haapi_flow_fragment_container }
                .forEach { remove(it) }
            replace(R.id.hui_activity_haapi_flow_fragment_container, fragment)
        }.commit()
    }

    /** The progress shows while the flow loads and the fragment shown has no loading of its own. */
    private fun updateProgress() {
        // Having no model yet counts as loading, so the bar shows from start until the first step
        // arrives.
        val isLoading = viewModel.isLoading.value == true || viewModel.liveUIModel.value == null
        // Hidden while the shown fragment reports a loading indicator of its own.
        progressBar.visibility = if (isLoading && currentFragment?.hasLoading() != true) View.VISIBLE else View.GONE
    }

    companion object {
        /**
         * Keys the caller reads from the result Intent, as the class doc describes.
         */
        const val EXTRA_OAUTH_MODEL = "se.braveto.identityserver.haapi.android.ui.widget.HaapiFlowActivity.oauth_model"
        const val EXTRA_THROWABLE = "se.braveto.identityserver.haapi.android.ui.widget.HaapiFlowActivity.throwable"
        const val EXTRA_PROBLEM = "se.braveto.identityserver.haapi.android.ui.widget.HaapiFlowActivity.problem"

        private const val KEY_PENDING_OPERATION = "se.braveto.identityserver.haapi.android.ui.widget.HaapiFlowActivity.pending_operation"

        // What WebAuthnFragment sends when passkeys cannot be used at all.
        private const val INTERRUPT = "INTERRUPT"
        /**
         * These keys must match what WebAuthnFragment puts in its INTERRUPT bundle.
         */
        private const val INTERRUPT_THROWABLE = "THROWABLE"
        private const val INTERRUPT_MESSAGE = "MESSAGE"
    }
}
