/*
 * Shows one form and sends the user's input back to the host. onCreate reads the FormModel from
 * the arguments into `model`, and onViewCreated fills the info view, the item list and the link
 * list from it. A push on a button collects the current value of each input item and posts the
 * button's action through submit. A later problem does not replace the form: its field errors are
 * written into the same item objects the adapter shows, and the form's messages and links are
 * shown again with the problem's added.
 */
package se.braveto.identityserver.haapi.android.ui.widget.layouts

import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference
import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.ui.widget.R
import se.braveto.identityserver.haapi.android.ui.widget.components.InfoView
import se.braveto.identityserver.haapi.android.ui.widget.internal.UIWidgetFollowUpTag.HAAPI_UI_FLOW_FRAGMENT
import se.braveto.identityserver.haapi.android.ui.widget.internal.adapters.InteractionAdapter
import se.braveto.identityserver.haapi.android.ui.widget.internal.configureVerticalSeparation
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.InfoMessage
import se.braveto.identityserver.haapi.android.ui.widget.models.FormModel
import se.braveto.identityserver.haapi.android.ui.widget.models.InfoMessageModel
import se.braveto.identityserver.haapi.android.ui.widget.models.InteractionError
import se.braveto.identityserver.haapi.android.ui.widget.models.InteractionValue
import se.braveto.identityserver.haapi.android.ui.widget.models.LinkItemModel
import se.braveto.identityserver.haapi.android.ui.widget.models.MessageStyleAttribute
import se.braveto.identityserver.haapi.android.ui.widget.models.ProblemModel

/**
 * Shows a [FormModel]: its messages, its interaction items (inputs and buttons) and its links. A pushed button
 * submits its action with the value of every input of the form, keyed by the input's key.
 */
open class FormFragment @JvmOverloads constructor(
    @LayoutRes layoutId: Int = R.layout.hui_fragment_form
) : HaapiFlowFragment<FormModel>(layoutId) {

    /**
     * Looked up on each access, so it is null before the view exists and after it is destroyed;
     * every use is null-safe for that reason.
     */
    private val infoView: InfoView?
        get() = view?.findViewById(R.id.hui_fragment_form_info_view)

    private val interactionRecyclerView: RecyclerView?
        get() = view?.findViewById(R.id.hui_fragment_form_recycler_view)

    private val linksRecyclerView: RecyclerView?
        get() = view?.findViewById(R.id.hui_fragment_form_links_recycler_view)

    /**
     * Set in onCreate, before onViewCreated or any push reads it; its items are the objects the
     * adapter shows, so errors written into them show after a redraw.
     */
    private lateinit var model: FormModel

    /**
     * onPush keeps the pushed button's holder as weakLoadable, so stopLoading (reached through
     * super.handleProblemModel) can end its loading later. A push during another action is only
     * logged.
     */
    private val adapter = InteractionAdapter(
        onLoadingPush = { _, item ->
            HaapiLogger.debug(javaClass, HAAPI_UI_FLOW_FRAGMENT, "%s was pushed while another action runs", item.key)
        },
        onPush = { buttonViewHolder, item ->
            weakLoadable = WeakReference(buttonViewHolder)
            submit(item, parameters())
        }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read once per fragment instance, so a recreated view shows the same model; it throws
        // IllegalArgumentException when the arguments hold no UIModel.
        model = extractUIModelFromArguments()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The theme attribute sets the spacing between items, with the hui_item_spacing dimension
        // as its fallback.
        interactionRecyclerView?.let {
            configureVerticalSeparation(
                it,
                R.styleable.Theme_Haapi_Ui_Widget_BaseTheme_huiRecyclerViewInteractionItemVerticalSpacing,
                resources.getDimensionPixelOffset(R.dimen.hui_item_spacing)
            )
            it.adapter = adapter
        }
        linksRecyclerView?.let {
            // The links adapter is not set here; showLinks attaches it on first use.
            configureVerticalSeparation(it, R.styleable.Theme_Haapi_Ui_Widget_BaseTheme_huiRecyclerViewLinkVerticalSpacing, 0)
        }
        adapter.submitList(model.interactionItems)
        handleInfoMessageModels(model.messageItems)
        handleLinkItemModels(model.linkItems)
    }

    /**
     * Field errors (messages keyed by an input's key) go to their inputs, the other messages above the form; a
     * problem without messages shows its title.
     */
    override fun handleProblemModel(problemModel: ProblemModel): Boolean {
        // super ends the loading of the button that submitted the form.
        super.handleProblemModel(problemModel)
        HaapiLogger.info(javaClass, HAAPI_UI_FLOW_FRAGMENT, "A problemModel is handled: %s", problemModel.toJsonString())
        // The keys of the inputs decide which problem messages are field errors and which go above
        // the form.
        val itemKeys = model.interactionItems.map { it.key }.toSet()
        // Each error-capable item takes the first message whose key matches its own, or null,
        // which clears an error left by an earlier problem.
        model.interactionItems.forEach { item ->
            if (item is InteractionError) {
                item.error = problemModel.messageItems.firstOrNull { it.key == item.key }?.text
            }
        }
        // The items changed in place rather than through a new list, so the whole list is redrawn
        // to show the errors.
        @Suppress("NotifyDataSetChanged")
        adapter.notifyDataSetChanged()
        // A message with no key, or with a key that no item has, counts as general. For keys
        // "username" and "general" with a "username" input, only the "general" message goes above
        // the form.
        val otherMessages = problemModel.messageItems.filter { it.key == null || it.key !in itemKeys }
        // A problem with no messages shows one error built from its title, or from its message
        // when the title is null. When every message is a field error, nothing is added above the
        // form.
        val problemMessages = if (problemModel.messageItems.isEmpty()) {
            listOf(InfoMessage(problemModel.title ?: problemModel.message, MessageStyleAttribute.ERROR))
        } else {
            otherMessages
        }
        // The form's own messages come first. Because `model` is never changed, a second problem
        // replaces the first problem's messages and does not add to them.
        handleInfoMessageModels(model.messageItems + problemMessages)
        // The problem's links replace the form's links only when it has any.
        handleLinkItemModels(problemModel.linkItems.ifEmpty { model.linkItems })
        return true
    }

    override fun handleInfoMessageModels(infoMessageModels: List<InfoMessageModel>) =
        showInfoMessages(infoView, infoMessageModels)

    override fun handleLinkItemModels(linkItems: List<LinkItemModel>) = showLinks(linksRecyclerView, linkItems)

    /**
     * Only value-holding items give parameters, keyed by their item key; when two items share a
     * key, the later one's value wins.
     */
    private fun parameters(): Map<String, Any> =
        model.interactionItems.mapNotNull { item -> (item as? InteractionValue)?.let { item.key to it.value } }.toMap()

    companion object {
        // The model travels in the arguments so that it survives recreation. onCreate reads it
        // back from there.
        fun newInstance(model: FormModel, @LayoutRes layoutId: Int = R.layout.hui_fragment_form): FormFragment =
            FormFragment(layoutId).apply {
                arguments = uiModelBundle(model)
            }
    }
}
