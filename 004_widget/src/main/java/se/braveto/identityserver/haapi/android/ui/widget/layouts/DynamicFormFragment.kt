/*
 * Shows the form for one position, read from the arguments, inside a child fragment container. The
 * FormModel comes from a view model scoped to the parent fragment. onResume and the LiveData
 * observer both pass it to updateView. While the model is null, updateView shows the progress bar
 * and requests a fetch; once it arrives, it adds the resolved child fragment. onCreate must run
 * first, because it sets the position and the tag that every later lookup of the child uses.
 * Results the child posts are relayed to the parent fragment manager.
 */
package se.braveto.identityserver.haapi.android.ui.widget.layouts

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.compose.runtime.internal.StabilityInferred
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.viewModels
import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.ui.widget.FragmentResolver
import se.braveto.identityserver.haapi.android.ui.widget.HaapiFlowActivity
import se.braveto.identityserver.haapi.android.ui.widget.R
import se.braveto.identityserver.haapi.android.ui.widget.internal.UIWidgetFollowUpTag
import se.braveto.identityserver.haapi.android.ui.widget.models.FormModel
import se.braveto.identityserver.haapi.android.ui.widget.models.ProblemModel
import se.braveto.identityserver.haapi.android.ui.widget.models.UIModel

@StabilityInferred(parameters = 0)
class DynamicFormFragment : HaapiFlowFragment<UIModel>(R.layout.hui_fragment_dynamic_form) {
    /**
     * Scoped to the parent fragment, so instances for other positions under the same parent share
     * one view model; requireParentFragment throws if this fragment has no parent.
     */
    private val sharedViewModel: AuthenticatorTabsFragment.AuthenticatorTabsViewModel by viewModels({ requireParentFragment() })
    private lateinit var progressBar: ProgressBar
    private lateinit var fragmentContainerView: FragmentContainerView
    private lateinit var fragmentTag: String
    /**
     * Uses the host activity's resolver when the host is a HaapiFlowActivity; otherwise every
     * model is cast to FormModel and shown in a FormFragment.
     */
    private val fragmentResolver: FragmentResolver by lazy {
        val hostActivity = activity as? HaapiFlowActivity
        hostActivity?.fragmentResolver ?: object : FragmentResolver {
            // Fallback when the host activity provides no resolver
            override fun <T : UIModel> getFragment(uiModel: T): HaapiFlowFragment<T> {
                @Suppress("UNCHECKED_CAST")
                return FormFragment.newInstance(uiModel as FormModel) as HaapiFlowFragment<T>
            }
        }
    }
    /**
     * Stays -1 until onCreate reads the position from the arguments.
     */
    private var _position = -1
    val position: Int
        get() = _position

    override fun onDestroy() {
        super.onDestroy()
        // Remove the child form fragment
        childFragmentManager.findFragmentByTag(fragmentTag)
            ?.let {
                childFragmentManager.beginTransaction()
                    .remove(it)
                    .commit()
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only null arguments reach the exception below; a bundle without the key gives position
        // 0, because getInt returns 0 for a missing key.
        arguments?.run {
            getInt(EXTRA_POS).let {
                _position = it
                // Position 2 gives the class name followed by "_2", so each position's child
                // fragment has its own tag.
                fragmentTag = this@DynamicFormFragment.javaClass.name + "_" + it
                // Forward any results from the child fragments to the parentFragmentManager
                childFragmentManager.setFragmentResultListener(HaapiFlowFragment.className, this@DynamicFormFragment) { _, bundle ->
                    parentFragmentManager.setFragmentResult(className, bundle)
                }
            }
        } ?:
            throw IllegalArgumentException(
                "Expecting an Int that represents a position but instead got ${
                    arguments?.get(
                        EXTRA_POS
                    )
                }"
            )
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        progressBar = view.findViewById(R.id.hui_fragment_dynamic_form_progress_bar)
        fragmentContainerView = view.findViewById(R.id.hui_fragment_dynamic_form_fragment_container_view)
        // Observe FormModel changes for this position from the shared view model
        sharedViewModel.liveFormModel.observe(viewLifecycleOwner) { event ->
            event.peekContent().takeIf { (position, _) -> position == this._position }
                ?.let { (_, model) -> updateView(model) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Resets to the loading state on every resume; updateView then reveals the child at once
        // if the model is already cached.
        progressBar.visibility = View.VISIBLE
        fragmentContainerView.visibility = View.GONE
        sharedViewModel.formModel(_position).run { updateView(this) }
    }

    override fun handleProblemModel(problemModel: ProblemModel): Boolean {
        super.handleProblemModel(problemModel)
        HaapiLogger.info(this.javaClass,
            UIWidgetFollowUpTag.HAAPI_UI_FLOW_FRAGMENT,
            "A problemModel is handled: %s",
            problemModel.toJsonString())
        // Only a FormFragment child receives the problem; any other child, or none, gives false.
        return (childFragmentManager.findFragmentByTag(fragmentTag) as? FormFragment)?.handleProblemModel(
            problemModel
        ) ?: false
    }

    override fun hasLoading(): Boolean {
        val childHasLoading = (childFragmentManager.findFragmentByTag(fragmentTag) as? HaapiFlowFragment<*>)?.hasLoading() ?: false
        // The container stays hidden until a model arrives, so a missing model counts as loading
        // even when no child exists.
        return fragmentContainerView.visibility != View.VISIBLE || childHasLoading
    }

    private fun updateView(formModel: FormModel?) {
        if (formModel == null) {
            // The fetched model is expected back through liveFormModel, whose observer calls this
            // method again.
            sharedViewModel.fetchFormModel(_position)
            progressBar.visibility = View.VISIBLE
        } else {
            progressBar.visibility = View.GONE
            fragmentContainerView.visibility = View.VISIBLE
            // The child is added once per tag; later models for this position leave an existing
            // child in place instead of replacing it.
            childFragmentManager.findFragmentByTag(fragmentTag) ?: childFragmentManager
                .beginTransaction()
                .add(R.id.hui_fragment_dynamic_form_fragment_container_view, fragmentResolver.getFragment(formModel), fragmentTag)
                .commit()
        }
    }

    companion object {
        private const val EXTRA_POS = "se.braveto.identityserver.haapi.android.ui.widget.fragment_dynamic_form.extra_position"
        fun newInstance(position: Int) = DynamicFormFragment().apply {
            arguments = Bundle().apply { putInt(EXTRA_POS, position) }
        }

        val className: String = DynamicFormFragment::class.java.name
    }
}
