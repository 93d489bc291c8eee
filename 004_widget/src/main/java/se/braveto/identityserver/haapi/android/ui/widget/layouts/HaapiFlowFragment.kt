package se.braveto.identityserver.haapi.android.ui.widget.layouts

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.annotation.LayoutRes
import androidx.core.os.BundleCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference
import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.ui.widget.R
import se.braveto.identityserver.haapi.android.ui.widget.components.InfoView
import se.braveto.identityserver.haapi.android.ui.widget.components.ViewLoadable
import se.braveto.identityserver.haapi.android.ui.widget.internal.UIWidgetFollowUpTag.HAAPI_UI_FLOW_FRAGMENT
import se.braveto.identityserver.haapi.android.ui.widget.internal.ViewModelDownloader
import se.braveto.identityserver.haapi.android.ui.widget.internal.adapters.LinksAdapter
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.UserCodeInfoMessage
import se.braveto.identityserver.haapi.android.ui.widget.models.FormModel
import se.braveto.identityserver.haapi.android.ui.widget.models.InfoMessageModel
import se.braveto.identityserver.haapi.android.ui.widget.models.InteractionAction
import se.braveto.identityserver.haapi.android.ui.widget.models.LinkItemModel
import se.braveto.identityserver.haapi.android.ui.widget.models.MessageStyleAttribute
import se.braveto.identityserver.haapi.android.ui.widget.models.ProblemModel
import se.braveto.identityserver.haapi.android.ui.widget.models.UIModel

/**
 * Base of every fragment that shows a [UIModel] of the flow. The model travels in the arguments ([uiModelBundle]).
 * What the user does goes to the host as a fragment result under [className]: a followed link ([follow]) or an
 * action with its parameters ([submit]).
 */
abstract class HaapiFlowFragment<T : UIModel>(@LayoutRes layoutId: Int) : Fragment(layoutId) {

    /** The view that shows the loading of the last action, stopped by [stopLoading]. */
    protected var weakLoadable: WeakReference<ViewLoadable>? = null

    /**
     * Set in onAttach because it needs the context's density. Using it before attach throws.
     */
    internal lateinit var linksAdapter: LinksAdapter

    /** Receives the links tapped in [linksAdapter]. */
    var linkItemModelCallback: LinkItemModel.Callback = LinkItemModel.Callback { follow(it) }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The density is read once and used both for the links and for bitmap downloads.
        val densityDpi = context.resources.displayMetrics.densityDpi
        // Downloads go through a ViewModel scoped to this fragment. A null bitmap leaves the
        // holder as it is.
        linksAdapter = LinksAdapter(densityDpi, { linkItemModel, loadable ->
            weakLoadable = loadable
            // Loading starts before the link is handed on, so hasLoading is true while the host
            // handles the link.
            loadable.get()?.startLoading()
            linkItemModelCallback.followLinkItemModel(linkItemModel)
        }, { url, holder ->
            ViewModelProvider(this)[ViewModelDownloader::class.java].downloadBitmap(url, densityDpi) { bitmap ->
                bitmap?.let { holder.setImageBitmap(it) }
            }
        })
    }

    /**
     * The cast is unchecked. A stored model of another type fails only where it is used as T.
     */
    @Suppress("UNCHECKED_CAST")
    fun extractUIModelFromArguments(): T = extractUIModelFromArguments(this) as T

    /**
     * requireArguments throws IllegalStateException when there are no arguments. A missing UIModel
     * throws IllegalArgumentException.
     */
    fun extractUIModelFromArguments(fragment: Fragment): UIModel =
        BundleCompat.getParcelable(fragment.requireArguments(), UI_MODEL_KEY, UIModel::class.java)
            ?: throw IllegalArgumentException("Expecting a UIModel in the arguments of $fragment")

    /** The second parameter of [uiModelBundle], if any. */
    fun extractOptionalParamFromArguments(): Parcelable? =
        BundleCompat.getParcelable(requireArguments(), PARAM_KEY, Parcelable::class.java)

    /** True when the fragment shows the loading itself, so the host shows no progress of its own. */
    open fun hasLoading(): Boolean = weakLoadable?.get()?.isLoading == true

    /**
     * Clearing the reference stops a later hasLoading or stopLoading from acting on the old view.
     */
    open fun stopLoading() {
        weakLoadable?.get()?.stopLoading()
        weakLoadable = null
    }

    /** @return true when the fragment shows the problem; otherwise the host does. */
    open fun handleProblemModel(problemModel: ProblemModel): Boolean {
        // Overrides such as FormFragment's call super, so the loading ends whoever shows the
        // problem.
        stopLoading()
        return false
    }

    /** @return true when the fragment shows the form in place; otherwise the host replaces the fragment. */
    open fun handleFormModel(formModel: FormModel): Boolean = false

    /**
     * By default this only logs, so a subclass that does not override it drops the messages.
     */
    open fun handleInfoMessageModels(infoMessageModels: List<InfoMessageModel>) {
        HaapiLogger.debug(javaClass, HAAPI_UI_FLOW_FRAGMENT, "%s shows no messages: %s", javaClass.simpleName, infoMessageModels)
    }

    open fun handleLinkItemModels(linkItems: List<LinkItemModel>) {
        HaapiLogger.debug(javaClass, HAAPI_UI_FLOW_FRAGMENT, "%s shows no links: %s", javaClass.simpleName, linkItems)
    }

    /** Shows the messages (user codes aggregated) on [infoView], hidden when there are none. */
    protected fun showInfoMessages(infoView: InfoView?, infoMessageModels: List<InfoMessageModel>) {
        // Messages are aggregated first, so the visibility follows the combined list.
        val messages = aggregateUserCodeMessages(infoMessageModels)
        infoView?.setInfoMessages(messages)
        infoView?.visibility = if (messages.isEmpty()) View.GONE else View.VISIBLE
    }

    /** Shows the links through [linksAdapter] on [linksRecyclerView], hidden when there are none. */
    protected fun showLinks(linksRecyclerView: RecyclerView?, linkItems: List<LinkItemModel>) {
        // The adapter is only set when it differs, because setting it again makes the RecyclerView
        // drop and rebind its views. The list is submitted even when there is no view.
        if (linksRecyclerView?.adapter != linksAdapter) {
            linksRecyclerView?.adapter = linksAdapter
        }
        linksAdapter.submitList(linkItems)
        linksRecyclerView?.visibility = if (linkItems.isEmpty()) View.GONE else View.VISIBLE
    }

    /** Hands the action and the values entered for it to the host, which submits it. */
    fun submit(interactionAction: InteractionAction, parameters: Map<String, Any>) {
        // The parameters are copied into a HashMap because a Bundle needs a Serializable value.
        // All results share one key, so an unread result is replaced by the next.
        parentFragmentManager.setFragmentResult(
            className,
            bundleOf(ACTION_KEY to interactionAction, PARAMETERS_KEY to HashMap(parameters))
        )
    }

    fun follow(linkItemModel: LinkItemModel) {
        parentFragmentManager.setFragmentResult(className, bundleOf(FOLLOW_LINK_KEY to linkItemModel))
    }

    /** Puts all user codes into one message, shown where the first of them stood. */
    fun aggregateUserCodeMessages(infoMessageModels: List<InfoMessageModel>): List<InfoMessageModel> {
        // Already-aggregated messages are excluded, so running this twice does not nest them.
        val isUserCode = { it: InfoMessageModel ->
            it.messageStyleAttribute == MessageStyleAttribute.USERCODE && it !is UserCodeInfoMessage
        }
        // For example, [info, code A, warn, code B] gives [info, codes A and B, warn]. The index
        // always fits in others, since only non-codes come before the first code.
        val index = infoMessageModels.indexOfFirst(isUserCode)
        if (index < 0) return infoMessageModels
        val (userCodes, others) = infoMessageModels.partition(isUserCode)
        return others.toMutableList().apply {
            // Codes with null text are left out of the new message but still removed from the
            // list.
            add(
                index,
                UserCodeInfoMessage(userCodes.mapNotNull { it.text?.toString() }, getString(R.string.hui_user_code_copy_button))
            )
        }
    }

    companion object {
        /**
         * This is the base class's name, so every subclass posts its results under the same key.
         */
        val className: String = HaapiFlowFragment::class.java.name

        internal const val FOLLOW_LINK_KEY = "FOLLOW_LINK"
        internal const val ACTION_KEY = "ACTION"
        internal const val PARAMETERS_KEY = "PARAMETERS"
        private const val UI_MODEL_KEY = "se.braveto.identityserver.haapi.android.ui.widget.fragment_haapi_flow.ui_model"
        private const val PARAM_KEY = "se.braveto.identityserver.haapi.android.ui.widget.fragment_haapi_flow.param"

        fun uiModelBundle(model: UIModel): Bundle = bundleOf(UI_MODEL_KEY to model)

        /**
         * The param is read back by extractOptionalParamFromArguments.
         */
        fun uiModelBundle(model: UIModel, param: Parcelable): Bundle = bundleOf(UI_MODEL_KEY to model, PARAM_KEY to param)
    }
}

/** The link of a result posted by [HaapiFlowFragment.follow], if it is one. */
internal fun Bundle.linkItemModel(): LinkItemModel? =
    BundleCompat.getParcelable(this, HaapiFlowFragment.FOLLOW_LINK_KEY, LinkItemModel::class.java)

/** The action and parameters of a result posted by [HaapiFlowFragment.submit], if it is one. */
internal fun Bundle.pairOfInteractionActionAndMap(): Pair<InteractionAction, Map<String, Any>>? {
    // A bundle with no action, such as a follow-link result, gives null.
    val action = BundleCompat.getParcelable(this, HaapiFlowFragment.ACTION_KEY, InteractionAction::class.java) ?: return null
    // The HashMap from submit comes back here. Missing or non-map parameters become an empty map.
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    val parameters = getSerializable(HaapiFlowFragment.PARAMETERS_KEY) as? Map<String, Any> ?: emptyMap()
    return action to parameters
}
