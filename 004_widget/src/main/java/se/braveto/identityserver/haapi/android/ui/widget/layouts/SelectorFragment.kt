/*
 * Shows a list of choices, each of which submits its own action. onViewCreated reads the
 * SelectorModel from the arguments and builds a private adapter over its items. Each bound row is
 * mapped to a button by the mapper, which finds the item's icon drawable through the fragment's
 * view. A tap stores the row as the loading view and posts the button as the action, with no
 * parameters.
 */
package se.braveto.identityserver.haapi.android.ui.widget.layouts

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import se.braveto.identityserver.haapi.android.ui.widget.R
import se.braveto.identityserver.haapi.android.ui.widget.components.InfoView
import se.braveto.identityserver.haapi.android.ui.widget.internal.AuthenticatorSelectorViewHolder
import se.braveto.identityserver.haapi.android.ui.widget.internal.configureVerticalSeparation
import se.braveto.identityserver.haapi.android.ui.widget.internal.getImageResourceId
import se.braveto.identityserver.haapi.android.ui.widget.models.InfoMessageModel
import se.braveto.identityserver.haapi.android.ui.widget.models.LinkItemModel
import se.braveto.identityserver.haapi.android.ui.widget.models.SelectorItemModel
import se.braveto.identityserver.haapi.android.ui.widget.models.SelectorModel

/**
 * Shows a [SelectorModel] as a list: its title, messages, one button per selector item (which submits the
 * item's action) and its links.
 */
open class SelectorFragment @JvmOverloads constructor(
    @LayoutRes layoutId: Int = R.layout.hui_fragment_selector
) : HaapiFlowFragment<SelectorModel>(layoutId) {

    private val titleTextView: TextView?
        get() = view?.findViewById(R.id.hui_fragment_selector_title_text_view)

    private val infoView: InfoView?
        get() = view?.findViewById(R.id.hui_fragment_selector_info_view)

    private val selectorRecyclerView: RecyclerView?
        get() = view?.findViewById(R.id.hui_fragment_selector_recycler_view)

    private val linksRecyclerView: RecyclerView?
        get() = view?.findViewById(R.id.hui_fragment_selector_links_recycler_view)

    /**
     * The lambda reads `view` when it is called, so it gives null while the fragment has no view.
     * The mapper calls it only for items that have an icon.
     */
    private val selectorItemToInteractionMapper = SelectorItemModelToInteractionItemMapper { name ->
        view?.getImageResourceId(name, R.drawable.hui_default_authenticator_drawable)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The model is not kept in a field; it is read again from the arguments each time the view
        // is created.
        val model = extractUIModelFromArguments()
        titleTextView?.text = model.title
        titleTextView?.visibility = if (model.title.isNullOrEmpty()) View.GONE else View.VISIBLE
        selectorRecyclerView?.let {
            configureVerticalSeparation(
                it,
                R.styleable.Theme_Haapi_Ui_Widget_BaseTheme_huiRecyclerViewInteractionItemVerticalSpacing,
                resources.getDimensionPixelOffset(R.dimen.hui_item_spacing)
            )
            // Only SelectorItemModel entries are listed, and any other kind of entry is dropped. A
            // new adapter is built for each new view.
            it.adapter = SelectorItemsAdapter(model.selectorItems.filterIsInstance<SelectorItemModel>())
        }
        linksRecyclerView?.let {
            configureVerticalSeparation(it, R.styleable.Theme_Haapi_Ui_Widget_BaseTheme_huiRecyclerViewLinkVerticalSpacing, 0)
        }
        handleInfoMessageModels(model.messageItems)
        handleLinkItemModels(model.linkItems)
    }

    override fun handleInfoMessageModels(infoMessageModels: List<InfoMessageModel>) =
        showInfoMessages(infoView, infoMessageModels)

    override fun handleLinkItemModels(linkItems: List<LinkItemModel>) = showLinks(linksRecyclerView, linkItems)

    private inner class SelectorItemsAdapter(
        private val items: List<SelectorItemModel>
    ) : RecyclerView.Adapter<AuthenticatorSelectorViewHolder>() {

        // The count is fixed, because the item list never changes after the adapter is built.
        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AuthenticatorSelectorViewHolder =
            AuthenticatorSelectorViewHolder.from(parent)

        // Each bind maps the item again, so the button and its drawable are rebuilt whenever a
        // holder is reused.
        override fun onBindViewHolder(holder: AuthenticatorSelectorViewHolder, position: Int) {
            val item = items[position]
            val button = selectorItemToInteractionMapper.map(item)
            // When no drawable was found, 0 is passed, which is the Android value for no resource.
            holder.bind(item.title, button.imageResourceId ?: 0) { loadable ->
                weakLoadable = loadable
                // The button itself is the submitted action, and a selector has no inputs, so the
                // parameters are empty.
                submit(button, emptyMap())
            }
            // Holders are reused, so focus is set or cleared on every bind; without the else
            // branch, a reused holder would keep the focus of another item.
            if (item.shouldKeepFocus) holder.focus() else holder.unfocus()
        }
    }

    companion object {
        /**
         * The model travels in the arguments, and onViewCreated reads it back.
         */
        fun newInstance(model: SelectorModel, @LayoutRes layoutId: Int = R.layout.hui_fragment_selector): SelectorFragment =
            SelectorFragment(layoutId).apply {
                arguments = uiModelBundle(model)
            }
    }
}
