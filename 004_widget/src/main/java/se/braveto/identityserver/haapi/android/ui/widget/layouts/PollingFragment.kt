/*
 * Shows a polling step by pairing a fragment that renders a PollingModel with a retained view
 * model that can resend the model's main action on a timer. The view model emits each action as an
 * event, and the fragment forwards it to the host through submit. A host call to stopLoading
 * clears the view model's loading flag, which lets the next poll go out, and update() swaps in the
 * server's new model. onResume starts the loop and onPause cancels it, so automatic polling runs
 * only while the fragment is resumed. A FAILED status ends polling and submits the main action
 * once more.
 */
package se.braveto.identityserver.haapi.android.ui.widget.layouts

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.annotation.LayoutRes
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference
import java.time.Duration
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.ui.widget.R
import se.braveto.identityserver.haapi.android.ui.widget.components.Button
import se.braveto.identityserver.haapi.android.ui.widget.components.InfoView
import se.braveto.identityserver.haapi.android.ui.widget.internal.Event
import se.braveto.identityserver.haapi.android.ui.widget.internal.EventObserver
import se.braveto.identityserver.haapi.android.ui.widget.internal.InjectedDispatchers
import se.braveto.identityserver.haapi.android.ui.widget.internal.UIWidgetFollowUpTag.HAAPI_UI_FLOW_FRAGMENT
import se.braveto.identityserver.haapi.android.ui.widget.internal.configureVerticalSeparation
import se.braveto.identityserver.haapi.android.sdk.models.PollingStatus as PollingStatusValues
import se.braveto.identityserver.haapi.android.ui.widget.models.InfoMessageModel
import se.braveto.identityserver.haapi.android.ui.widget.models.InteractionAction
import se.braveto.identityserver.haapi.android.ui.widget.models.LinkItemModel
import se.braveto.identityserver.haapi.android.ui.widget.models.PollingModel

/**
 * PollingFragment displays a loading indicator when update is called on the [PollingModel] model with [PollingStatusValues.PENDING] status
 *
 * @param layoutId Fragment layout identifier
 */
open class PollingFragment
@JvmOverloads
constructor(@LayoutRes layoutId: Int = R.layout.hui_fragment_polling) :
    HaapiFlowFragment<PollingModel>(layoutId), UpdatableModelFragment<PollingModel> {

    // These views are looked up in the current view on each access, so they are null while no
    // view exists.
    private val infoView: InfoView?
        get() = view?.findViewById<InfoView>(R.id.hui_fragment_polling_info_view)

    private val progressBar: ProgressBar?
        get() = view?.findViewById<ProgressBar>(R.id.hui_fragment_polling_progress_bar)

    private val mainButton: Button?
        get() = view?.findViewById<Button>(R.id.hui_fragment_polling_main_button)

    private val cancelButton: Button?
        get() = view?.findViewById<Button>(R.id.hui_fragment_polling_cancel_button)

    private val linksRecyclerView: RecyclerView?
        get() = view?.findViewById<RecyclerView>(R.id.hui_fragment_polling_links_recycler_view)

    // Assigned in onCreate, so calling update() or any lifecycle method that reads it before
    // onCreate throws, as with any lateinit property.
    internal lateinit var pollingViewModel: PollingViewModel

    // The new model is stored first so that updateViewState reads the new titles, links and
    // messages; if no view exists, the view lookups are null and only the model changes.
    override fun update(model: PollingModel) {
        HaapiLogger.debug(javaClass, HAAPI_UI_FLOW_FRAGMENT, "Update was called with %s", model)
        pollingViewModel.updateModel(model)
        updateViewState()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast fails with an exception when the arguments hold a different model type;
        // newInstance puts a PollingModel there.
        val extractedModel = extractUIModelFromArguments(this) as PollingModel
        // Because the provider is keyed to this fragment, the same view model instance survives
        // configuration changes. The factory's model is therefore used only on the first creation,
        // and after that the retained, possibly updated, model is kept.
        pollingViewModel = ViewModelProvider(this, PollingViewModelFactory(extractedModel))
            .get(
                PollingViewModel::class.java
            )
    }

    companion object {
        /**
         * Creates an instance of the [PollingFragment].
         * This [Fragment] should be used when [PollingFragment.update] will be invoked with the [PollingModel] model.
         *
         * @param model : Model containing all the information required to display the [PollingFragment]. It cannot be null
         * @param layoutId : Customized layout to use. It cannot be null
         * @return An instance of the [PollingFragment]
         */
        fun newInstance(
            model: PollingModel,
            @LayoutRes layoutId: Int = R.layout.hui_fragment_polling
        ): PollingFragment =
            PollingFragment(layoutId).apply {
                // The model travels in the arguments so that onCreate can rebuild the view model
                // after the fragment is recreated.
                arguments = uiModelBundle(model)
            }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The vertical spacing between link rows is read from the theme attribute.
        linksRecyclerView?.let {
            configureVerticalSeparation(
                it,
                R.styleable.Theme_Haapi_Ui_Widget_BaseTheme_huiRecyclerViewLinkVerticalSpacing,
                0
            )
        }
        // Removing the animator means that resubmitting the link list replaces its rows without
        // change animations.
        linksRecyclerView?.itemAnimator = null
        // A tap on a link is handed to the parent fragment manager as a fragment result under this
        // fragment's className key, with the tapped LinkItemModel stored under "FOLLOW_LINK".
        linkItemModelCallback = object : LinkItemModel.Callback {
            override fun followLinkItemModel(linkItemModel: LinkItemModel) {
                parentFragmentManager.setFragmentResult(
                    className,
                    bundleOf("FOLLOW_LINK" to linkItemModel)
                )
            }
        }

        updateViewState()
        handleInfoMessageModels(pollingViewModel.messageItems)

        // When loading ends, the button that started it stops its spinner and the reference is
        // dropped. The weak reference avoids keeping a destroyed button alive.
        pollingViewModel.isLoading.observe(viewLifecycleOwner) { isLoading ->
            if (!isLoading) {
                weakLoadable?.get()?.stopLoading()
                weakLoadable = null
            }
        }
        // Every action the view model emits, whether from a button, the polling loop or a FAILED
        // update, is submitted here with no form fields.
        pollingViewModel.triggeredAction.observe(
            viewLifecycleOwner,
            EventObserver {
                HaapiLogger.debug(
                    javaClass,
                    HAAPI_UI_FLOW_FRAGMENT,
                    "submitting polling action result %s",
                    it
                )
                submit(it, emptyMap())
            }
        )

        // The main button shows its own spinner and is remembered so that the isLoading observer
        // can stop it later; the view model then emits the main action.
        mainButton?.setOnClickListener {
            (it as Button).apply {
                startLoading()
                weakLoadable = WeakReference(this)
            }
            pollingViewModel.submit()
        }

        // Cancelling first pauses polling, so the loop cannot send another poll after the cancel
        // action.
        cancelButton?.setOnClickListener {
            (it as Button).apply {
                startLoading()
                weakLoadable = WeakReference(this)
            }
            pollingViewModel.cancel()
        }
    }

    override fun onPause() {
        super.onPause()
        // Stopping the loop here means no polls are sent while the fragment is not in the
        // foreground.
        pollingViewModel.pausePollingIfNeeded()
        HaapiLogger.debug(javaClass, HAAPI_UI_FLOW_FRAGMENT, "onPause() was invoked")
    }

    override fun onResume() {
        super.onResume()
        // The loop restarts only if no job exists and the current model still asks for automatic
        // polling.
        pollingViewModel.startPollingIfNeeded()
        HaapiLogger.debug(javaClass, HAAPI_UI_FLOW_FRAGMENT, "onResume() was invoked")
    }

    override fun hasLoading(): Boolean {
        return true
    }

    // The host stops the loading when a request ends. A poll that changes nothing brings no update(), so the
    // polling loop must be told here that the submission ended.
    override fun stopLoading() {
        super.stopLoading()
        pollingViewModel.stopLoading()
    }

    override fun handleInfoMessageModels(infoMessageModels: List<InfoMessageModel>) {
        val messages = aggregateUserCodeMessages(infoMessageModels)
        // The view shows the aggregated messages, not the raw list, and it is hidden whenever that
        // aggregated list is empty.
        infoView?.setInfoMessages(messages)
        infoView?.visibility = if (messages.isEmpty()) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    override fun handleLinkItemModels(linkItems: List<LinkItemModel>) {
        // An empty list returns before the adapter is touched, so links that an earlier model put
        // on screen stay as they were.
        if (linkItems.isEmpty()) {
            return
        }

        linksRecyclerView?.adapter = linksAdapter
        linksAdapter.submitList(linkItems)
        linksRecyclerView?.visibility = if (linkItems.isEmpty()) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    // With automatic polling, the progress bar is shown and the main button is hidden. Otherwise
    // the reverse holds, and the user triggers each poll by hand. For example, a pending model
    // with a 3 s polling duration shows the bar, while a duration of 0 shows the button.
    private fun updateViewState() {
        mainButton?.text = pollingViewModel.mainActionTitle
        cancelButton?.text = pollingViewModel.cancelActionTitle
        cancelButton?.visibility = if (pollingViewModel.cancelActionTitle != null) {
            View.VISIBLE
        } else {
            View.GONE
        }

        progressBar?.visibility = if (pollingViewModel.shouldShowAutoPolling) {
            View.VISIBLE
        } else {
            View.GONE
        }
        mainButton?.visibility = if (pollingViewModel.shouldShowAutoPolling) {
            View.GONE
        } else {
            View.VISIBLE
        }

        handleLinkItemModels(pollingViewModel.linkItems)
        handleInfoMessageModels(pollingViewModel.messageItems)
    }

    /**
     * Internal implementation of [ViewModel].
     * When PollingFragment is created, it will retain a PollingViewModel instance based on [PollingModel] given from [arguments].
     * This view model will be used to start an async polling to trigger model's main action from time to time using the polling duration recommended from the model.
     * If the status of the model is [PollingStatusValues.FAILED], polling will be stopped and the main action will be submitted.
     */
    internal class PollingViewModel(
        private var model: PollingModel,
        private val timeMillis: Long,
        private val injectedDispatchers: InjectedDispatchers
    ) : ViewModel() {
        /**
         * The loop re-reads this flag on every pass; pausing sets it to false and starting sets it
         * back to true.
         */
        private var autoPollingStarted: Boolean = true
        /**
         * Holds the job while a loop is running, so that startPollingIfNeeded does not launch a
         * second loop.
         */
        private var pollingJob: Job? = null

        private val _isLoading = MutableLiveData(false)
        private val _triggeredAction = MutableLiveData<Event<InteractionAction>?>(null)
        private val _remainingDuration = MutableLiveData<Duration>()

        private val isAutoPolling: Boolean
            get() = shouldShowAutoPolling && autoPollingStarted

        /**
         * The status is compared as a string with the PENDING value, and the duration must be
         * positive; a non-pending update stops the loop at its next check.
         */
        val shouldShowAutoPolling: Boolean
            get() = model.autoPollingDuration.toMillis() > 0 && model.status == PollingStatusValues.PENDING.value
        val isLoading: LiveData<Boolean> = _isLoading
        val triggeredAction: LiveData<Event<InteractionAction>?> = _triggeredAction
        val mainActionTitle: String get() = model.mainAction.label
        val cancelActionTitle: String? get() = model.cancelAction?.label
        val status: String get() = model.status
        val messageItems: List<InfoMessageModel> get() = model.messageItems
        val linkItems: List<LinkItemModel> get() = model.linkItems
        /**
         * Gives the seconds already waited out of the maximum wait. For example, a maximum of 120
         * s with 45 s remaining gives 75. The result is null if either value is missing, and whole
         * seconds are used because Duration.seconds drops fractions.
         */
        val progress: Int?
            get() {
                val maxWaitInSeconds = maxWaitInSeconds
                val maxTimeRemainingInSeconds = model.maxWaitRemainingTime?.seconds?.toInt()
                return if (maxWaitInSeconds != null && maxTimeRemainingInSeconds != null) {
                    maxWaitInSeconds - maxTimeRemainingInSeconds
                } else {
                    null
                }
            }
        val maxWaitDuration: Duration? get() = model.maxWaitTime
        val maxWaitInSeconds: Int? get() = model.maxWaitTime?.seconds?.toInt()
        val remainingDuration: LiveData<Duration> = _remainingDuration

        fun submit() {
            _isLoading.postValue(true)
            // The loading flag is posted before the event, so the polling loop sees a submission
            // in flight and does not send another.
            _triggeredAction.postValue(Event(model.mainAction))
        }

        /**
         * Clears the flag that holds back the loop, so the next wake of the loop sends a new poll.
         */
        fun stopLoading() = _isLoading.postValue(false)

        fun cancel() {
            pausePollingIfNeeded()
            model.cancelAction?.apply {
                _isLoading.postValue(true)
                _triggeredAction.postValue(Event(this))
            }
        }

        /**
         * The loop runs on the injected main dispatcher. It submits only when no submission is
         * pending and then sleeps for timeMillis. For example, with a 2000 ms interval and a
         * response that takes 5 s, the loop wakes twice without sending anything and polls again
         * at its first wake after stopLoading.
         */
        fun startPollingIfNeeded() {
            autoPollingStarted = true
            if (pollingJob == null && shouldShowAutoPolling) {
                pollingJob = viewModelScope.launch(injectedDispatchers.main) {
                    while (isAutoPolling) {
                        if (_isLoading.value != true) {
                            submit()
                        }
                        delay(timeMillis)
                    }
                }
            }
        }

        fun pausePollingIfNeeded() {
            HaapiLogger.debug(javaClass, HAAPI_UI_FLOW_FRAGMENT, "Polling job is cancelled")
            autoPollingStarted = false
            pollingJob?.cancel()
            pollingJob = null
            // Clearing loading here means a restarted loop is not held back by a submission that
            // began before the pause.
            _isLoading.postValue(false)
        }

        override fun onCleared() {
            super.onCleared()
            pausePollingIfNeeded()
            HaapiLogger.debug(javaClass, HAAPI_UI_FLOW_FRAGMENT, "ViewModel was cleared")
        }

        /**
         * For FAILED, the pause posts false before submit posts true, so loading ends up true
         * while the final main action is sent. Any other status clears loading, which lets the
         * loop continue, and publishes the remaining wait, or zero when there is none.
         */
        fun updateModel(model: PollingModel) {
            this.model = model
            if (model.status == PollingStatusValues.FAILED.value) {
                pausePollingIfNeeded()
                submit()
            } else {
                _isLoading.postValue(false)
                model.maxWaitRemainingTime?.let {
                    _remainingDuration.postValue(it)
                } ?: _remainingDuration.postValue(Duration.ZERO)
            }
        }

        /**
         * Makes the protected onCleared callable from code in this module.
         */
        internal fun clear() {
            onCleared()
        }
    }

    /**
     * Implementation of [ViewModelProvider.Factory] which allows to create a [PollingViewModel] based on the ui model that we pass as payload
     */
    internal class PollingViewModelFactory(
        private val model: PollingModel,
        private val injectedDispatchers: InjectedDispatchers = InjectedDispatchers()
    ) : ViewModelProvider.Factory {
        @Suppress(
            "UNCHECKED_CAST"
        )
        /**
         * The polling interval comes from the model passed to this factory, so later model updates
         * do not change it. Any class other than PollingViewModel is rejected with an exception.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            if (modelClass.isAssignableFrom(PollingViewModel::class.java)) {
                PollingViewModel(
                    model = model,
                    timeMillis = model.autoPollingDuration.toMillis(),
                    injectedDispatchers = injectedDispatchers
                ) as T
            } else {
                throw IllegalArgumentException(
                    "ViewModel should be of type PollingViewModel, but instead $modelClass"
                )
            }
    }
}
