/*
 * Shows a form and a selector together for one GenericModel, each as its own fragment placed in a
 * separate container, and passes loading, problem, info-message and link calls on to whichever of
 * them is present. A private view model is built in onCreate from the model stored in the
 * arguments. It posts each non-null sub-model once, wrapped in an Event. onViewCreated registers
 * the observers before calling updateState, and each observer replaces its container through
 * parentFragmentManager. Later form models from handleFormModel take the same LiveData path, and
 * the two fixed tags are how the other methods find the fragments again.
 */
package se.braveto.identityserver.haapi.android.ui.widget.layouts

import android.os.Bundle
import android.view.View
import android.widget.Space
import androidx.annotation.LayoutRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.ui.widget.FragmentResolver
import se.braveto.identityserver.haapi.android.ui.widget.HaapiFlowActivity
import se.braveto.identityserver.haapi.android.ui.widget.R
import se.braveto.identityserver.haapi.android.ui.widget.internal.Event
import se.braveto.identityserver.haapi.android.ui.widget.internal.EventObserver
import se.braveto.identityserver.haapi.android.ui.widget.internal.UIWidgetFollowUpTag
import se.braveto.identityserver.haapi.android.ui.widget.models.FormModel
import se.braveto.identityserver.haapi.android.ui.widget.models.GenericModel
import se.braveto.identityserver.haapi.android.ui.widget.models.InfoMessageModel
import se.braveto.identityserver.haapi.android.ui.widget.models.LinkItemModel
import se.braveto.identityserver.haapi.android.ui.widget.models.ProblemModel
import se.braveto.identityserver.haapi.android.ui.widget.models.SelectorModel

open class GenericFragment(@LayoutRes layoutId: Int = R.layout.hui_fragment_generic) : HaapiFlowFragment<GenericModel>(layoutId) {

    /**
     * Lazy, so the activity is read on first use rather than at construction. If the activity is
     * not a HaapiFlowActivity, an anonymous FragmentResolver with only its default members is used
     * instead.
     */
    private val fragmentResolver: FragmentResolver by lazy {
        (activity as? HaapiFlowActivity)?.fragmentResolver ?: object : FragmentResolver {}
    }

    /**
     * Supplies the GenericModel constructor argument. ViewModelProvider calls it only when it
     * holds no GenericViewModel for this fragment yet, so a model passed later is ignored.
     */
    private class GenericViewModelFactory(private val model: GenericModel) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {

            // Any other requested class falls through to the IllegalArgumentException below.
            if (modelClass.isAssignableFrom(GenericViewModel::class.java)) {
                @Suppress("UNCHECKED_CAST")
                return GenericViewModel(model) as T
            }

            throw IllegalArgumentException("Expected ViewModel of class GenericViewModel, instead got $modelClass")
        }
    }

    /**
     * Outlives view recreation, which lets stateLoaded stop the initial models from being posted
     * again.
     */
    private class GenericViewModel(val model: GenericModel) : ViewModel() {

        /**
         * Values are wrapped in Event and read in onViewCreated through EventObserver.
         */
        private val _formFragmentModel = MutableLiveData<Event<FormModel>>()
        private val _selectorFragmentModel = MutableLiveData<Event<SelectorModel>>()

        val formFragmentModel: LiveData<Event<FormModel>> = _formFragmentModel
        val selectorFragmentModel: LiveData<Event<SelectorModel>> = _selectorFragmentModel

        // The original models are posted only once for the lifetime of this view model.
        private var stateLoaded = false

        /**
         * Posts only the sub-models that are non-null. For example, a model with a form and no
         * selector posts one form event, and the selector container stays as the layout left it.
         * postValue delivers later on the main thread.
         */
        fun updateState() {
            if (stateLoaded) return
            stateLoaded = true

            model.formModel?.also {
                _formFragmentModel.postValue(Event(it))
            }

            model.selectorModel?.also {
                _selectorFragmentModel.postValue(Event(it))
            }
        }

        /**
         * A spacer is only needed between two filled containers. A form without a selector gives
         * false, and the spacer is hidden.
         */
        fun shouldDisplaySpacer(): Boolean {
            return model.formModel != null && model.selectorModel != null
        }

        /**
         * Skips the stateLoaded check, so each call replaces the form fragment again.
         */
        fun replaceFormModel(newFormModel: FormModel) {
            _formFragmentModel.postValue(Event(newFormModel))
        }
    }

    companion object {

        private const val FRAGMENT_FORM_TAG = "se.braveto.identityserver.haapi.android.ui.widget.fragment_generic.form_fragment"
        private const val FRAGMENT_SELECTOR_TAG = "se.braveto.identityserver.haapi.android.ui.widget.fragment_generic.selector_fragment"

        /**
         * The model goes into the arguments through uiModelBundle, so onCreate can extract it
         * again after the fragment is recreated.
         */
        fun newInstance(model: GenericModel, @LayoutRes layoutId: Int = R.layout.hui_fragment_generic): GenericFragment {
            return GenericFragment(layoutId).also {
                it.arguments = uiModelBundle(model)
            }
        }
    }

    private lateinit var viewModel: GenericViewModel

    /**
     * Null when the layout has no spacer view or the view is not created yet.
     */
    private val spacer: Space?
        get() = view?.findViewById(R.id.hui_fragment_generic_containers_spacer)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val model = extractUIModelFromArguments()
        // The factory gets this model, but it only takes effect when the provider has to create a
        // new view model.
        viewModel = ViewModelProvider(this, GenericViewModelFactory(model))[GenericViewModel::class.java]
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Does nothing if the layout lacks the spacer view, as with a custom layoutId.
        this.spacer?.also {
            it.visibility = if (viewModel.shouldDisplaySpacer()) View.VISIBLE else View.GONE
        }

        // Tied to viewLifecycleOwner, so the observer is removed when the view is destroyed and
        // registered again with the next view.
        viewModel.formFragmentModel.observe(viewLifecycleOwner, EventObserver {
            HaapiLogger.debug(javaClass, UIWidgetFollowUpTag.HAAPI_UI_FLOW_FRAGMENT, "formModel observer is triggered, replacing current loaded form.")
            // The tag lets stopLoading, hasLoading and the handle methods look up the current form
            // fragment.
            parentFragmentManager.beginTransaction()
                .replace(R.id.hui_fragment_generic_form_fragment_container, fragmentResolver.getFragment(it), FRAGMENT_FORM_TAG)
                .commit()
        })

        viewModel.selectorFragmentModel.observe(viewLifecycleOwner, EventObserver {
            HaapiLogger.debug(javaClass, UIWidgetFollowUpTag.HAAPI_UI_FLOW_FRAGMENT, "selectorModel observer is triggered, replacing current loaded selector.")
            parentFragmentManager.beginTransaction()
                .replace(R.id.hui_fragment_generic_selector_fragment_container, fragmentResolver.getFragment(it), FRAGMENT_SELECTOR_TAG)
                .commit()
        })

        // Must come after both observe calls. On later view creations it returns at once because
        // stateLoaded is already set.
        viewModel.updateState()
    }

    override fun stopLoading() {
        super.stopLoading()

        // Each fragment that is found with the expected type is stopped. A missing fragment, or
        // one of another type, is skipped.
        val formDelegator = (parentFragmentManager.findFragmentByTag(FRAGMENT_FORM_TAG)) as? FormFragment
        formDelegator?.also {
            it.stopLoading()
        }

        val selectorDelegator = (parentFragmentManager.findFragmentByTag(FRAGMENT_SELECTOR_TAG)) as? SelectorFragment
        selectorDelegator?.also {
            it.stopLoading()
        }
    }

    /**
     * True when either sub-fragment reports loading. Returns false when neither fragment is found.
     */
    override fun hasLoading(): Boolean {
        val formDelegator = (parentFragmentManager.findFragmentByTag(FRAGMENT_FORM_TAG)) as? HaapiFlowFragment<*>
        val hasLoaded1 = formDelegator?.hasLoading() ?: false

        val selectorDelegator = (parentFragmentManager.findFragmentByTag(FRAGMENT_SELECTOR_TAG)) as? HaapiFlowFragment<*>
        val hasLoaded2 = selectorDelegator?.hasLoading() ?: false

        return hasLoaded1 || hasLoaded2
    }

    /**
     * Only the form fragment gets the problem. Without a FormFragment under the form tag, the
     * result is false.
     */
    override fun handleProblemModel(problemModel: ProblemModel): Boolean {
        super.handleProblemModel(problemModel)
        HaapiLogger.info(javaClass, UIWidgetFollowUpTag.HAAPI_UI_FLOW_FRAGMENT, "A problemModel is handled: %s", problemModel.toJsonString())
        val formFragment = (parentFragmentManager.findFragmentByTag(FRAGMENT_FORM_TAG)) as? FormFragment
        return formFragment?.handleProblemModel(problemModel) ?: false
    }

    /**
     * Returns true straight away. The replacement happens asynchronously through the view model
     * observer, not inside this call.
     */
    override fun handleFormModel(formModel: FormModel): Boolean {
        viewModel.replaceFormModel(formModel)
        return true
    }

    /**
     * The form fragment takes the messages when the model has a form and a FormFragment is found.
     * Only otherwise does the selector get them, and only if the model has a selector.
     */
    override fun handleInfoMessageModels(infoMessageModels: List<InfoMessageModel>) {

        var handledByForm = false

        viewModel.model.formModel?.also {
            val formDelegator = (parentFragmentManager.findFragmentByTag(FRAGMENT_FORM_TAG)) as? FormFragment
            if (formDelegator != null) {
                formDelegator.handleInfoMessageModels(infoMessageModels)
                handledByForm = true
            }
        }

        if (!handledByForm) {
            viewModel.model.selectorModel?.also {
                val fragment = (parentFragmentManager.findFragmentByTag(FRAGMENT_SELECTOR_TAG)) as? HaapiFlowFragment<*>
                fragment?.handleInfoMessageModels(infoMessageModels)
            }
        }

        // Logs at debug level whenever no fragment is found under the form tag, whatever the
        // branches above did.
        val formDelegator = (parentFragmentManager.findFragmentByTag(FRAGMENT_FORM_TAG)) as? HaapiFlowFragment<*>
        formDelegator ?: HaapiLogger.debug(javaClass, UIWidgetFollowUpTag.HAAPI_UI_FLOW_FRAGMENT, "%s cannot be handled because there is no HaapiFlowFragment", infoMessageModels)
    }

    /**
     * Same order as for info messages: the form handles the links and returns early, otherwise the
     * selector, and a debug log is written only if neither received them.
     */
    override fun handleLinkItemModels(linkItems: List<LinkItemModel>) {

        viewModel.model.formModel?.also {
            val formDelegator = (parentFragmentManager.findFragmentByTag(FRAGMENT_FORM_TAG)) as? FormFragment
            if (formDelegator != null) {
                formDelegator.handleLinkItemModels(linkItems)
                return
            }
        }

        var handled = false

        viewModel.model.selectorModel?.also {
            val fragment = (parentFragmentManager.findFragmentByTag(FRAGMENT_SELECTOR_TAG)) as? HaapiFlowFragment<*>
            if (fragment != null) {
                fragment.handleLinkItemModels(linkItems)
                handled = true
            }
        }

        if (!handled) {
            HaapiLogger.debug(javaClass, UIWidgetFollowUpTag.HAAPI_UI_FLOW_FRAGMENT, "%s cannot be handled because there is no HaapiFlowFragment", linkItems)
        }
    }
}
