/*
 * Shows one tab per item of a SelectorModel, each tab page being a DynamicFormFragment, and keeps
 * the per-tab state in a fragment-scoped AuthenticatorTabsViewModel. When fetchFormModel runs for
 * a position, that item's form action is submitted through the activity-scoped HaapiFlowViewModel.
 * Interactive form, authenticator selector and client operation responses are kept back from the
 * shared view model, stored per position and posted on liveFormStep. The fragment observes that
 * stream, turns the response into a FormModel and passes it back through setFormModel, which
 * caches it and posts it on liveFormModel. Results from child DynamicFormFragments arrive as
 * fragment results: links are followed, and buttons either submit or hand over a client operation,
 * depending on the tab currently shown.
 */
package se.braveto.identityserver.haapi.android.ui.widget.layouts

import android.os.Bundle
import android.view.View
import androidx.compose.runtime.internal.StabilityInferred
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.sdk.models.AuthenticatorSelectorStep
import se.braveto.identityserver.haapi.android.sdk.models.ClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.HaapiResponse
import se.braveto.identityserver.haapi.android.sdk.models.InteractiveFormStep
import se.braveto.identityserver.haapi.android.sdk.models.Link
import se.braveto.identityserver.haapi.android.sdk.models.actions.FormActionModel
import se.braveto.identityserver.haapi.android.ui.widget.HaapiFlowViewModel
import se.braveto.identityserver.haapi.android.ui.widget.HaapiUIWidgetApplication
import se.braveto.identityserver.haapi.android.ui.widget.R
import se.braveto.identityserver.haapi.android.ui.widget.internal.Event
import se.braveto.identityserver.haapi.android.ui.widget.internal.EventObserver
import se.braveto.identityserver.haapi.android.ui.widget.internal.UIWidgetFollowUpTag
import se.braveto.identityserver.haapi.android.ui.widget.internal.getImageResourceId
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.Form
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.ListMapperImpl
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.Problem
import se.braveto.identityserver.haapi.android.ui.widget.models.FormModel
import se.braveto.identityserver.haapi.android.ui.widget.models.HandleableProblemType
import se.braveto.identityserver.haapi.android.ui.widget.models.InteractionAction
import se.braveto.identityserver.haapi.android.ui.widget.models.LinkItemModel
import se.braveto.identityserver.haapi.android.ui.widget.models.ProblemModel
import se.braveto.identityserver.haapi.android.ui.widget.models.SelectorItemModel
import se.braveto.identityserver.haapi.android.ui.widget.models.SelectorModel

/**
 * The lateinit fields are set in onCreate (the form mapper and the view model) or in onViewCreated
 * (the views and the adapter), so nothing may read them before those callbacks have run.
 */
@StabilityInferred(parameters = 0)
class AuthenticatorTabsFragment : HaapiFlowFragment<SelectorModel>(R.layout.hui_fragment_authenticator_tabs) {
    /**
     * Resolves a drawable name through the fragment's current view, falling back to the default
     * authenticator drawable. While the fragment has no view, the lambda yields null instead of a
     * resource id.
     */
    private val imageResourceIdProvider: (String) -> Int? = { name: String ->
        view?.getImageResourceId(name, R.drawable.hui_default_authenticator_drawable)
    }

    /**
     * Builds the single interaction item shown on a tab whose fetched response is a
     * ClientOperationStep, from that tab's own selector item.
     */
    private val selectorItemToInteractionMapper =
        SelectorItemModelToInteractionItemMapper(imageResourceIdProvider)

    /**
     * Maps each authenticator option of an AuthenticatorSelectorStep to one button, keeping the
     * order of the list.
     */
    private val authOptionsToInteractionItemButtons =
        ListMapperImpl(AuthenticatorOptionsToInteractionItemButton(imageResourceIdProvider))

    /**
     * Assigned in onCreate rather than at construction, because it needs requireActivity() to
     * reach the application's mappers.
     */
    private lateinit var interactiveFormStepToFormModel: (InteractiveFormStep) -> FormModel

    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2
    /**
     * Internal, and created in onCreate, so it already exists when onViewCreated hands it to the
     * adapter as its data source.
     */
    internal lateinit var viewModel: AuthenticatorTabsViewModel
    private lateinit var authenticatorTabsAdapter: AuthenticatorTabsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModel
        val haapiFlowViewModel = ViewModelProvider(requireActivity()).get(HaapiFlowViewModel::class.java)
        // Fragment arguments are kept by the framework across recreation, so a recreated fragment
        // reads back the same selector items that newInstance stored.
        val selectorModel = extractUIModelFromArguments()
        // Maps through the application's dataMappersFactory. The application must be a
        // HaapiUIWidgetApplication, or the cast throws. A mapping result that is not a FormModel
        // throws IllegalStateException.
        interactiveFormStepToFormModel = {
            val model = (requireActivity().application as HaapiUIWidgetApplication)
                .dataMappersFactory.mapHaapiRepresentationToInteraction(it) as? FormModel
            model
                ?: throw IllegalStateException(
                    "$it cannot be handled in AuthenticatorTabsFragment."
                )
        }
        // ViewModels
        val factory =
            AuthenticatorTabsViewModelFactory(
                selectorModel,
                haapiFlowViewModel
            )
        // Scoped to this fragment, so its cached forms and responses live as long as this
        // fragment. Each newInstance with another SelectorModel gets its own view model with its
        // own selector items.
        viewModel = ViewModelProvider(this, factory).get(AuthenticatorTabsViewModel::class.java)
        // Bound to this fragment's lifecycle. Each event carries the response, the tab position
        // and the selector item that produced it.
        viewModel.liveFormStep.observe(this, EventObserver { fetchedStep ->
            try {
                transformHaapiResponseToFormModel(
                    fetchedStep.first,
                    fetchedStep.second,
                    fetchedStep.third
                )
            } catch (exception: IllegalArgumentException) {
                // Only an IllegalArgumentException is caught here; it is logged with the step that
                // caused it.
                HaapiLogger.error(
                    this::class.java,
                    UIWidgetFollowUpTag.HAAPI_UI_FLOW_FRAGMENT,
                    "$fetchedStep cannot be handled in AuthenticatorTabsFragment content.",
                    exception
                )
                // The failure is turned into a generic restart-required problem and routed through
                // handleProblemModel, which forwards it to the page currently shown.
                handleProblemModel(
                    Problem(
                        getString(R.string.hui_haapi_flow_error_generic_title),
                        getString(R.string.hui_haapi_flow_restart_required_message),
                        emptyList(),
                        emptyList(),
                        HandleableProblemType.InvalidInputProblem
                    )
                )
            }
        })
        HaapiLogger.debug(
            this::class.java,
            UIWidgetFollowUpTag.HAAPI_UI_FLOW_FRAGMENT,
            "Registering result listener from %s",
            DynamicFormFragment.className
        )
        // Receives results posted under DynamicFormFragment.className for as long as this
        // fragment's lifecycle is active. A link in the bundle is checked first, so a bundle
        // carrying a link never reaches selectButton.
        childFragmentManager
            .setFragmentResultListener(
                DynamicFormFragment.className,
                this
            ) { _, bundle ->
                // Selectable links are to follow immediately
                bundle.linkItemModel()?.let { linkItemModel ->
                    viewModel.selectLinkItemModel(linkItemModel)
                } ?: run {
                    // A handled annotated submit button was pressed
                    bundle.pairOfInteractionActionAndMap()?.let { pairOfInteractionActionAndMap ->
                        viewModel.selectButton(
                            pairOfInteractionActionAndMap.first,
                            pairOfInteractionActionAndMap.second
                        )
                    }
                }
            }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tabLayout = view.findViewById(R.id.hui_fragment_authenticator_tabs_tablayout)
        viewPager = view.findViewById(R.id.hui_fragment_authenticator_tabs_view_pager)
        // FragmentStateAdapter built from this fragment places its pages in childFragmentManager,
        // which is the manager handleProblemModel searches.
        authenticatorTabsAdapter = AuthenticatorTabsAdapter(this, viewModel)
        viewPager.adapter = authenticatorTabsAdapter

        // Gives each tab the title of its selector item. An icon is set only when the item is a
        // SelectorItemModel with an icon name and that name resolves to a non-zero resource id.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = viewModel.title(position)
            // Set the tab icon when the item names one.
            viewModel.imageResourceIdName(position)?.let { name ->
                tab.getImageResourceId(
                    name, R.drawable.hui_default_authenticator_drawable
                ).takeIf { it != 0 }?.let { res -> tab.setIcon(res) }
            }
        }.attach()
        // Keeps the view model's current position in step with the visible page. selectButton
        // relies on this position to choose which cached response applies.
        viewPager.registerOnPageChangeCallback(
            object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    viewModel.setCurrentItemPosition(position)
                }
            }
        )
    }

    /**
     * The superclass handler runs first and its result is ignored. The method returns true only if
     * a loaded DynamicFormFragment at the current page position handles the problem itself; with
     * no such page, it returns false.
     */
    override fun handleProblemModel(problemModel: ProblemModel): Boolean {
        super.handleProblemModel(problemModel)
        HaapiLogger.info(
            this::class.java,
            UIWidgetFollowUpTag.HAAPI_UI_FLOW_FRAGMENT,
            "A problemModel is handled: %s", problemModel.toJsonString()
        )
        val currentItem = viewPager.currentItem
        return (childFragmentManager.fragments.firstOrNull {
            it is DynamicFormFragment && it.position == currentItem
        } as? HaapiFlowFragment<*>)?.handleProblemModel(problemModel) ?: false
    }

    override fun hasLoading(): Boolean = true

    /**
     * Chooses how the FormModel is built from the response type, then stores it for the given tab
     * position.
     */
    private fun transformHaapiResponseToFormModel(
        haapiResponse: HaapiResponse,
        position: Int,
        selectorItemModel: SelectorItemModel
    ) {
        val formModel = when (haapiResponse) {
            is InteractiveFormStep -> {
                // Interactive forms go through the application's mapper, which throws
                // IllegalStateException when the result is not a FormModel.
                interactiveFormStepToFormModel(haapiResponse)
            }
            is ClientOperationStep -> {
                val metadata = haapiResponse.metadata
                // A client operation tab shows the tapped selector item itself as its only item. A
                // null metadata leaves templateArea and viewName null.
                Form(
                    templateArea = metadata?.templateArea,
                    viewName = metadata?.viewName,
                    messages = emptyList(),
                    items = listOf(selectorItemToInteractionMapper.map(selectorItemModel)),
                    links = emptyList()
                )
            }
            is AuthenticatorSelectorStep -> {
                val metadata = haapiResponse.metadata
                // For example, a selector step listing two authenticators yields a form with two
                // buttons and no messages or links.
                Form(
                    templateArea = metadata?.templateArea,
                    viewName = metadata?.viewName,
                    messages = emptyList(),
                    items = authOptionsToInteractionItemButtons.map(haapiResponse.authenticators),
                    links = emptyList()
                )
            }
            else -> {
                // Any other response type is logged and then rejected with IllegalStateException.
                HaapiLogger.error(
                    this::class.java,
                    UIWidgetFollowUpTag.HAAPI_UI_COMPONENT,
                    "$haapiResponse is not supported."
                )
                throw IllegalStateException(
                    "$haapiResponse cannot be handled in AuthenticatorTabsFragment."
                )
            }
        }
        // Caches the model and notifies observers through liveFormModel.
        viewModel.setFormModel(formModel = formModel, position = position)
    }

    /**
     * Pages receive only their position. The page count comes from the data source, so a
     * SelectorModel with three items gives three tabs.
     */
    @StabilityInferred(parameters = 0)
    class AuthenticatorTabsAdapter(
        fragment: Fragment,
        private val dataSource: AuthenticatorTabsAdapterModel
    ) : FragmentStateAdapter(fragment) {
        override fun getItemCount(): Int = dataSource.getItemCount()

        override fun createFragment(position: Int): Fragment =
            DynamicFormFragment.newInstance(position)
    }

    /**
     * Contract between the tab adapter and its data source. The AuthenticatorTabsAdapter itself
     * reads only getItemCount.
     */
    interface AuthenticatorTabsAdapterModel {
        fun getItemCount(): Int

        /**
         * Can be used to fetch the [FormModel] from your data source.
         */
        fun formModel(position: Int): FormModel?

        fun setCurrentItemPosition(position: Int)

        /**
         * Returns the last value passed to setCurrentItemPosition, or the implementation's initial
         * value before any call.
         */
        fun getCurrentItemPosition(): Int

        /**
         * Returns nothing directly. The result shows up later through formModel(position), once a
         * FormModel has been stored for that position.
         */
        fun fetchFormModel(position: Int)
    }

    /**
     * Holds the per-position responses and form models for one SelectorModel, along with the
     * shared flow view model used for every submission.
     */
    @StabilityInferred(parameters = 0)
    class AuthenticatorTabsViewModel(
        private val selectorModel: SelectorModel,
        private val haapiFlowViewModel: HaapiFlowViewModel
    ) : ViewModel(), AuthenticatorTabsAdapterModel {
        /**
         * Last handled response for each tab position; fetching the same position again overwrites
         * it.
         */
        private val haapiResponses = mutableMapOf<Int, HaapiResponse>()

        /**
         * Counts selector items of every type, although fetching and icons work only for
         * SelectorItemModel entries.
         */
        override fun getItemCount(): Int = selectorModel.selectorItems.size

        override fun setCurrentItemPosition(position: Int) {
            currentItemPosition = position
        }

        override fun getCurrentItemPosition(): Int = currentItemPosition

        /**
         * Starts at 0, matching the first page ViewPager2 shows.
         */
        private var currentItemPosition = 0

        /**
         * Filled only by setFormModel, so formModel(position) stays null until that position has
         * been fetched and mapped.
         */
        private val formModels = mutableMapOf<Int, FormModel>()
        private var mutableLiveFormModel = MutableLiveData<Event<Pair<Int, FormModel>>>()
        private var mutableLiveFormStep = MutableLiveData<Event<Triple<HaapiResponse, Int, SelectorItemModel>>>()

        /**
         * Yields null when the item is not a SelectorItemModel or names no icon. A position
         * outside the list throws.
         */
        fun imageResourceIdName(position: Int): String? {
            val item = selectorModel.selectorItems[position] as? SelectorItemModel
            return item?.icon
        }

        /**
         * Reads the title from any selector item, whatever its concrete type.
         */
        fun title(position: Int): String = selectorModel.selectorItems[position].title

        override fun onCleared() {
            super.onCleared()
            HaapiLogger.debug(
                this::class.java,
                UIWidgetFollowUpTag.HAAPI_UI_FLOW_FRAGMENT,
                "The ViewModel was cleared."
            )
        }

        /**
         * Return the mutableFormModel if available. If not, the default value is null.
         */
        override fun formModel(position: Int): FormModel? {
            // Returns null for any position not yet filled by setFormModel.
            return formModels[position]
        }

        /**
         * Fetch the form model based on the given position in the list.
         */
        override fun fetchFormModel(position: Int) {
            // An item that is not a SelectorItemModel gives a null action and so takes the else
            // branch.
            val selectedSelectorItemModel = selectorModel.selectorItems[position] as?
                    SelectorItemModel
            when (val it = selectedSelectorItemModel?.action) {
                is FormActionModel -> {
                    // Submits the item's form action without parameters. The callback returns
                    // false for the three step types this view model handles, after storing and
                    // posting them for this position. Any other response returns true and is left
                    // to the shared flow view model.
                    haapiFlowViewModel.submit(
                        form = it,
                        parameters = emptyMap(),
                        shouldUpdateLivedata = { haapiResponse ->
                            (!canHandleHaapiResponse(haapiResponse))
                                .also { shouldUpdateLiveData ->
                                    if (!shouldUpdateLiveData) {
                                        handleHaapiResponse(haapiResponse, position)
                                    }
                                }
                        })
                }
                else -> {
                    // Actions other than FormActionModel are only logged, so the tab gets no form.
                    HaapiLogger.debug(
                        this::class.java,
                        UIWidgetFollowUpTag.HAAPI_UI_COMPONENT,
                        "%s is not supported. Nothing is happening.", selectedSelectorItemModel?.action
                    )
                }
            }
        }

        val liveFormModel: LiveData<Event<Pair<Int, FormModel>>>
            get() = mutableLiveFormModel

        /**
         * Lists the same three step types that transformHaapiResponseToFormModel can turn into a
         * form.
         */
        private fun canHandleHaapiResponse(haapiResponse: HaapiResponse) =
            (haapiResponse is InteractiveFormStep) || (haapiResponse is
                    AuthenticatorSelectorStep) || (haapiResponse is ClientOperationStep)

        private fun handleHaapiResponse(haapiResponse: HaapiResponse, position: Int) {
            // The response is stored before its type is checked, so selectButton can later find it
            // under this position.
            haapiResponses[position] = haapiResponse
            if (haapiResponse is InteractiveFormStep ||
                haapiResponse is AuthenticatorSelectorStep || haapiResponse is ClientOperationStep
            ) {
                // The triple carries the SelectorItemModel because a client operation tab is
                // rendered from the selector item rather than from the response.
                when (val selectorItemModel = selectorModel.selectorItems[position]) {
                    is SelectorItemModel -> {
                        // postValue may be called from any thread and delivers on the main thread.
                        // If several values are posted before delivery, observers receive only the
                        // latest one.
                        mutableLiveFormStep.postValue(
                            Event(
                                Triple(
                                    haapiResponse,
                                    position,
                                    selectorItemModel
                                )
                            )
                        )
                    }
                    else -> {
                        throw java.lang.IllegalStateException(
                            "It is not supposed to handle this $selectorItemModel."
                        )
                    }
                }
            } else {
                HaapiLogger.error(
                    this::class.java,
                    UIWidgetFollowUpTag.HAAPI_UI_COMPONENT,
                    "$haapiResponse is not supported."
                )
                throw java.lang.IllegalStateException(
                    "It is not supposed to handle this $haapiResponse."
                )
            }
        }

        /**
         * The model is cached before the event is posted, so an observer receiving the event can
         * already read it through formModel(position).
         */
        fun setFormModel(formModel: FormModel, position: Int) {
            // Put the formModel in the map
            formModels[position] = formModel
            // Update the LiveData for the observers
            mutableLiveFormModel.postValue(Event(Pair(position, formModel)))
        }

        val liveFormStep: LiveData<Event<Triple<HaapiResponse, Int, SelectorItemModel>>>
            get() = mutableLiveFormStep

        /////////////////////////
        // Links from any forms
        /////////////////////////

        fun selectLinkItemModel(linkItemModel: LinkItemModel) {
            // Only Link actions are followed through the shared view model; any other action is
            // logged and ignored.
            when (val it = linkItemModel.action) {
                is Link -> {
                    haapiFlowViewModel.followLink(it)
                }
                else -> {
                    HaapiLogger.debug(
                        this::class.java,
                        UIWidgetFollowUpTag.HAAPI_UI_COMPONENT,
                        "%s is not supported. Nothing is happening.", linkItemModel.action
                    )
                }
            }
        }

        ////////////////////////
        // Submit button actions
        ////////////////////////

        /**
         * Will forward the action of the InteractionAction to the shared view
         * model to submit. If there is some data associated with the interaction action, the code
         * will use it as data submitted to the next request.
         */
        fun selectButton(interactionAction: InteractionAction, parameters: Map<String, Any>) {
            // Looks up the response by the currently shown tab, not by the page that sent the
            // result. For example, if tab 1 holds a ClientOperationStep, any button on that tab
            // hands the step to setClientOperationStep and its parameters are dropped. Otherwise a
            // FormActionModel is submitted with the parameters, and any other action type throws
            // UnsupportedOperationException.
            when (val haapiResponse = haapiResponses[currentItemPosition]) {
                is ClientOperationStep -> haapiFlowViewModel.setClientOperationStep(
                    clientOperationStep = haapiResponse
                )
                else -> when (val action = interactionAction.action) {
                    is FormActionModel -> haapiFlowViewModel.submit(
                        form = action,
                        parameters = parameters
                    )
                    else -> throw UnsupportedOperationException(
                        "${interactionAction.action} is not supported."
                    )
                }
            }
        }
    }

    @StabilityInferred(parameters = 0)
    class AuthenticatorTabsViewModelFactory(
        private val selectorModel: SelectorModel,
        private val haapiFlowViewModel: HaapiFlowViewModel
    ) :
        ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // isAssignableFrom also accepts a supertype such as ViewModel itself. Any unrelated
            // class throws IllegalArgumentException.
            return if (modelClass.isAssignableFrom(AuthenticatorTabsViewModel::class.java)) {
                @Suppress("UNCHECKED_CAST")
                AuthenticatorTabsViewModel(selectorModel, haapiFlowViewModel) as T
            } else throw IllegalArgumentException(
                "Expected ViewModel of class AuthenticatorTabsViewModel, " +
                        "instead got $modelClass"
            )
        }
    }

    companion object {
        /**
         * Stores the selector model in the fragment arguments, which onCreate reads back to build
         * the view model.
         */
        fun newInstance(selectorModel: SelectorModel) = AuthenticatorTabsFragment().apply {
            this.arguments = uiModelBundle(selectorModel)
        }
    }
}
