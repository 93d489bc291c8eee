/*
 * Drives a timed BankID-style polling step: it shows links such as a QR image or deep link, info
 * messages, a countdown, a progress bar and main and cancel buttons. All of that state comes from
 * a PollingFragment.PollingViewModel. onCreate builds the view model from the model stored in the
 * arguments, so it must run before onViewCreated, update or the resume and pause hooks touch
 * pollingViewModel. Button clicks and triggered actions feed submit or cancel calls back into the
 * flow. update pushes a newer model into the view model and redraws through updateViewState, while
 * onResume and onPause start and pause polling.
 */
package se.braveto.identityserver.haapi.android.ui.widget.layouts

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.lang.ref.WeakReference
import java.time.Duration
import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.ui.widget.R
import se.braveto.identityserver.haapi.android.ui.widget.components.Button
import se.braveto.identityserver.haapi.android.ui.widget.components.ExpandableInfoView
import se.braveto.identityserver.haapi.android.ui.widget.components.InfoView
import se.braveto.identityserver.haapi.android.ui.widget.internal.EventObserver
import se.braveto.identityserver.haapi.android.ui.widget.internal.configureVerticalSeparation
import se.braveto.identityserver.haapi.android.ui.widget.internal.UIWidgetFollowUpTag
import se.braveto.identityserver.haapi.android.ui.widget.internal.adapters.LinksAdapter
import se.braveto.identityserver.haapi.android.ui.widget.models.BankIdModel
import se.braveto.identityserver.haapi.android.ui.widget.models.InfoMessageModel
import se.braveto.identityserver.haapi.android.ui.widget.models.LinkItemModel

/**
 * Each view property below is a getter that calls findViewById on every access, so it yields null
 * whenever the fragment has no view, and every use goes through a safe call.
 */
open class BankIdFragment(@LayoutRes layoutId: Int = R.layout.hui_fragment_bankid)
    : HaapiFlowFragment<BankIdModel>(layoutId), UpdatableModelFragment<BankIdModel> {

    companion object {
        /**
         * @param model is a BankIdModel
         */
        fun newInstance(model: BankIdModel, @LayoutRes layoutId: Int = R.layout.hui_fragment_bankid): BankIdFragment =
            BankIdFragment(layoutId).apply {
                // The model travels in the arguments bundle; onCreate reads it back with
                // extractUIModelFromArguments and casts it to BankIdModel.
                arguments = uiModelBundle(model)
            }
    }

    private val infoView: InfoView?
        get() = view?.findViewById(R.id.hui_fragment_polling_info_view)
    private val linksRecyclerView: RecyclerView?
        get() = view?.findViewById(R.id.hui_fragment_polling_links_recycler_view)
    private val linearProgressIndicator: LinearProgressIndicator?
        get() = view?.findViewById(R.id.hui_fragment_bankid_linear_progress_indicator)
    private val countTextView: TextView?
        get() = view?.findViewById(R.id.hui_fragment_bankid_count_text_view)
    private val mainButton: Button?
        get() = view?.findViewById(R.id.hui_fragment_polling_main_button)
    private val cancelButton: Button?
        get() = view?.findViewById(R.id.hui_fragment_polling_cancel_button)
    private val expandableInfoView: ExpandableInfoView?
        get() = view?.findViewById(R.id.hui_fragment_bankid_expandable_info_view)
    // to keep track of the image expanded state
    private var isImageExpanded = false

    override fun hasLoading() = true

    override fun stopLoading() {
        super.stopLoading()
        // Besides the base loading state, the polling view model is told to stop its own loading.
        pollingViewModel.stopLoading()
    }

    //region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast throws ClassCastException if the arguments hold a model of another type.
        val pollingModel = extractUIModelFromArguments() as BankIdModel
        // ViewModelProvider returns the view model already stored for this fragment if one exists,
        // so the factory and its pollingModel only matter the first time.
        pollingViewModel = ViewModelProvider(this,PollingFragment.PollingViewModelFactory(pollingModel))
            .get(PollingFragment.PollingViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        linksRecyclerView?.let {
            configureVerticalSeparation(it, R.styleable.Theme_Haapi_Ui_Widget_BaseTheme_huiRecyclerViewLinkVerticalSpacing, 0)
        }

        // Disable item change animations
        linksRecyclerView?.itemAnimator = null

        /**
         * Populate the infoView and links recycler view with the initial data.
         */
        handleInfoMessageModels(pollingViewModel.messageItems)
        handleLinkItemModels(pollingViewModel.linkItems)

        // Update the initial view state
        updateViewState()

        mainButton?.setOnClickListener {
            (it as Button).run {
                startLoading()
                // The clicked button is kept as the current loadable through a WeakReference,
                // which does not keep the button alive after the view is gone.
                weakLoadable = WeakReference(this)
            }
            pollingViewModel.submit()
        }
        cancelButton?.setOnClickListener {
            (it as Button).run {
                startLoading()
                weakLoadable = WeakReference(this)
            }
            pollingViewModel.cancel()
        }
        // Observing with viewLifecycleOwner ties the observer to the view's lifetime rather than
        // the fragment's, so it is removed when the view is destroyed.
        pollingViewModel.triggeredAction.observe(viewLifecycleOwner,
            EventObserver {
                HaapiLogger.info(this::class.java, UIWidgetFollowUpTag.HAAPI_UI_FLOW_FRAGMENT, "Submitting interactionAction (polling)")
                submit(it, mapOf())
            })
        pollingViewModel.remainingDuration.observe(viewLifecycleOwner) {
            // A remaining duration of exactly zero hides the countdown instead of formatting it.
            if (it == Duration.ZERO) {
                // Hide the countdown textView
                countTextView?.visibility = View.GONE
            } else {
                // Minutes are truncated and seconds are the remainder. For 125 s this gives 2 and
                // 5, so the minutes plural is picked by 2 and formatted with 2 and 5. For 45 s
                // minutes is 0, and the seconds plural is used with 45.
                val minutes = it.toMinutes().toInt()
                val seconds = (it.seconds % 60).toInt()
                if (minutes >= 1) {
                    val remainingTimeText = resources.getQuantityString(R.plurals.hui_polling_minutes_remaining, minutes, minutes, seconds)
                    countTextView?.run {
                        text = remainingTimeText
                        contentDescription = remainingTimeText
                    }
                } else {
                    val remainingTimeText = resources.getQuantityString(R.plurals.hui_polling_seconds_remaining, seconds, seconds)
                    countTextView?.run {
                        text = remainingTimeText
                        contentDescription = remainingTimeText
                    }
                }
            }
        }

        // update the expandable view's text
        pollingViewModel.maxWaitDuration?.let {
            // For 90 s minutes is 1, so the body reads in minutes with the 30 leftover seconds
            // dropped. For 30 s minutes is 0, so the seconds plural gets 30.
            val minutes = it.toMinutes().toInt()
            val inDuration = if (minutes >= 1) {
                resources.getQuantityString(R.plurals.hui_polling_minutes, minutes, minutes)
            } else {
                val seconds = it.seconds.toInt()
                resources.getQuantityString(R.plurals.hui_polling_seconds, seconds, seconds)
            }
            expandableInfoView?.setBody(getString(R.string.hui_bankid_instruction_body_1, inDuration))
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The first callback handles link clicks. A PNG image only toggles isImageExpanded, which
        // is read only by the third callback, so the size changes the next time the adapter
        // invokes it. Any other link starts loading on its button and is followed. The second
        // callback ignores its arguments.
        linksAdapter = LinksAdapter(context.resources.displayMetrics.densityDpi, { linkItem, linkButton ->
            if (linkItem.type == "image/png") {
                isImageExpanded = !isImageExpanded
            } else {
                weakLoadable = linkButton
                weakLoadable?.get()?.startLoading()
                follow(linkItem)
            }
        }, { _, _ -> }, { imageView ->
            imageView.contentDescription = getString(R.string.hui_bankid_qrcode_content_description)
            // Expand an expandable image view
            if (isImageExpanded) {
                // When expanded, the image is resized to a square as wide as the screen, and
                // requestLayout makes the new params take effect.
                val screenWidth = resources.displayMetrics.widthPixels
                imageView.layoutParams = imageView.layoutParams.apply {
                    width = screenWidth
                    height = screenWidth
                }
                imageView.requestLayout()
            }
        })
    }

    override fun onPause() {
        super.onPause()

        // Polling is paused when the fragment leaves the foreground and restarted in onResume.
        pollingViewModel.pausePollingIfNeeded()
        HaapiLogger.info(this::class.java, UIWidgetFollowUpTag.HAAPI_UI_FLOW_FRAGMENT, "onPause() was invoked.")
    }

    override fun onResume() {
        super.onResume()

        pollingViewModel.startPollingIfNeeded()
        HaapiLogger.info(this::class.java, UIWidgetFollowUpTag.HAAPI_UI_FLOW_FRAGMENT, "onResume() was invoked.")
    }

    //endregion

    override fun update(model: BankIdModel) {
        HaapiLogger.info(this::class.java, UIWidgetFollowUpTag.HAAPI_UI_FLOW_FRAGMENT, "BankIdFragment is being updated with the latest model.")
        // The view model is updated before updateViewState, since every value that method reads
        // comes from it.
        pollingViewModel.updateModel(model)
        updateViewState()
    }

    private fun updateViewState() {
        // Main button/Cancel button
        // Hide the main button if the auto polling is active.
        mainButton?.text = pollingViewModel.mainActionTitle
        // The main button is hidden while auto polling is shown. The cancel button appears only
        // when the view model has a cancel title.
        mainButton?.visibility = if (pollingViewModel.shouldShowAutoPolling) View.GONE else View.VISIBLE
        cancelButton?.text = pollingViewModel.cancelActionTitle
        cancelButton?.visibility = if (pollingViewModel.cancelActionTitle != null) View.VISIBLE else View.GONE

        // QR Code/Deep Link
        handleLinkItemModels(pollingViewModel.linkItems)
        // UserCode and InstructionText
        handleInfoMessageModels(pollingViewModel.messageItems)

        // Update maximum total, elapsed seconds in the progress indicator
        pollingViewModel.maxWaitInSeconds?.let { maxWaitInSeconds ->
            pollingViewModel.progress?.let { progress ->
                linearProgressIndicator?.run {
                    // The progress bar is touched only when both the maximum and the progress are
                    // non-null. The maximum is set first so the animated progress is measured
                    // against the new total.
                    max = maxWaitInSeconds
                    setProgressCompat(progress, true)
                }
            }
        }
    }

    override fun handleLinkItemModels(linkItems: List<LinkItemModel>) {
        // An empty list hides the recycler view and returns before submitList, so the adapter
        // keeps whatever list it last received.
        val hide = linkItems.isEmpty()
        linksRecyclerView?.visibility = if (hide) View.GONE else View.VISIBLE
        if (hide) return

        // The adapter is attached on the first non-empty list; the check avoids setting it again
        // on later updates.
        if (linksRecyclerView?.adapter != linksAdapter) {
            linksRecyclerView?.adapter = linksAdapter
        }

        linksAdapter.submitList(linkItems)
    }

    override fun handleInfoMessageModels(infoMessageModels: List<InfoMessageModel>) {
        val infoMessages = aggregateUserCodeMessages(infoMessageModels)

        // Update the body in infoView
        infoView?.setInfoMessages(infoMessages)
        // Visibility follows the aggregated list, so the info view is hidden when aggregation
        // leaves no messages.
        infoView?.visibility = if (infoMessages.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Set in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var pollingViewModel: PollingFragment.PollingViewModel
}
