/*
 * Turns a list of interaction items into rows. getItemViewType picks a view type per item,
 * onCreateViewHolder builds the matching holder from it, and onBindViewHolder fills that holder.
 * For buttons and messages the view type is itself a theme style attribute, so the holder
 * factories receive it directly as their style. Text and select rows write user edits back into
 * their item objects, so the items hold the entered values. pushedHolder is the only state kept
 * across binds: it remembers the last button whose push went to onPush.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.adapters

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView
import java.lang.ref.WeakReference
import se.braveto.identityserver.haapi.android.ui.widget.R
import se.braveto.identityserver.haapi.android.ui.widget.components.InputTextView
import se.braveto.identityserver.haapi.android.ui.widget.internal.ButtonViewHolder
import se.braveto.identityserver.haapi.android.ui.widget.internal.LinearLayoutViewHolder
import se.braveto.identityserver.haapi.android.ui.widget.internal.MessageViewHolder
import se.braveto.identityserver.haapi.android.ui.widget.internal.inflatedView
import se.braveto.identityserver.haapi.android.ui.widget.models.InteractionItem
import se.braveto.identityserver.haapi.android.ui.widget.models.MessageStyleAttribute

/**
 * Shows the interaction items of a form: buttons styled by their type, text inputs and selects that write the
 * entered value back into their item, sections as headings and any other item as content text.
 *
 * @param onLoadingPush called when a button is pushed while the action of another one is still loading.
 * @param onPush called when a button is pushed; the button already shows its loading.
 */
internal class InteractionAdapter(
    private val onLoadingPush: (ButtonViewHolder, InteractionItemButton) -> Unit,
    private val onPush: (ButtonViewHolder, InteractionItemButton) -> Unit
) : ListAdapter<InteractionItem, RecyclerView.ViewHolder>(InteractionItemDiffCallback) {

    /**
     * Weak, so a detached holder is not kept alive; get() gives null before the first push or once
     * the holder is collected.
     */
    private var pushedHolder: WeakReference<ButtonViewHolder>? = null

    /**
     * The view type doubles as the style attribute for buttons and message rows. For example, a
     * SECONDARY button gets R.attr.huiButtonSecondaryStyle, and a section gets the HEADING style
     * attribute.
     */
    override fun getItemViewType(position: Int): Int = when (val item = getItem(position)) {
        is InteractionItemButton -> when (item.buttonType) {
            InteractionItemButtonType.PRIMARY -> R.attr.huiButtonPrimaryStyle
            InteractionItemButtonType.SECONDARY -> R.attr.huiButtonSecondaryStyle
            InteractionItemButtonType.TEXT -> R.attr.huiButtonTextStyle
        }
        is InteractionItemText -> VIEW_TYPE_TEXT_INPUT
        is InteractionItemSelect -> VIEW_TYPE_SELECT
        is InteractionItemSection -> MessageStyleAttribute.HEADING.defStyleAttr()
        else -> MessageStyleAttribute.CONTENT.defStyleAttr()
    }

    /**
     * Any type not matched by an earlier branch is taken as a message style attribute, which
     * covers the HEADING and CONTENT types from getItemViewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        VIEW_TYPE_TEXT_INPUT -> InputTextViewHolder(parent)
        VIEW_TYPE_SELECT -> SelectViewHolder(parent)
        R.attr.huiButtonPrimaryStyle, R.attr.huiButtonSecondaryStyle, R.attr.huiButtonTextStyle ->
            ButtonViewHolder.from(parent, viewType)
        else -> MessageViewHolder.from(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        when {
            // The click handler decides whether this push may start its action.
            holder is ButtonViewHolder && item is InteractionItemButton -> holder.bind(item.label, item.imageResourceId) { pushed ->
                val loading = pushedHolder?.get()
                // A push is blocked only while a different, remembered holder is still loading.
                // Pushing the same button again, or pushing after the earlier action has finished,
                // goes to onPush.
                if (loading != null && loading !== pushed && loading.isLoading) {
                    // Reverts the loading this push showed, since the earlier action is still
                    // running.
                    pushed.stopLoading()
                    onLoadingPush(pushed, item)
                } else {
                    // Remembered before onPush, so a push on another button during this action is
                    // caught by the check above.
                    pushedHolder = WeakReference(pushed)
                    onPush(pushed, item)
                }
            }
            holder is InputTextViewHolder && item is InteractionItemText -> holder.bind(item)
            holder is SelectViewHolder && item is InteractionItemSelect -> holder.bind(item)
            // Sections and all other item kinds land here; only the label is shown, with no icon
            // or text appearance.
            holder is MessageViewHolder -> {
                holder.bind(item.label, null, null, null, null)
                // A blank label, such as "  ", hides the row.
                holder.itemView.visibility = if (item.label.isBlank()) View.GONE else View.VISIBLE
            }
        }
    }

    /**
     * One InputTextView is added to the holder's LinearLayout once; bind reconfigures it for each
     * item.
     */
    private class InputTextViewHolder(parentView: ViewGroup) :
        LinearLayoutViewHolder(inflatedView(LayoutInflater.from(parentView.context), parentView)) {

        private val inputTextView = InputTextView(itemView.context).also { addView(it) }
        /**
         * The watcher of the item bound last, kept so that a rebind can detach it.
         */
        private var textWatcher: TextWatcher? = null

        fun bind(item: InteractionItemText) {
            // Without this, the old watcher would stay on the recycled view and keep copying edits
            // into the previously bound item.
            textWatcher?.let { inputTextView.removeTextChangedListener(it) }
            // Only the password autofill hint masks the text; username and plain text fields use
            // plain text input.
            inputTextView.setInputType(
                if (item.autoFillHint == View.AUTOFILL_HINT_PASSWORD) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_CLASS_TEXT
            )
            inputTextView.setTitle(item.label, item.isRequired)
            inputTextView.setHint(item.placeholder)
            item.autoFillHint?.let { inputTextView.setAutofillHint(it) }
            inputTextView.inputText = item.value
            inputTextView.setError(item.error)
            // Attached after inputText is set, so filling the view from the item does not pass
            // through this watcher. From then on every edit is copied into item.value, and a null
            // Editable gives "".
            textWatcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    item.value = s?.toString() ?: ""
                }
            }.also { inputTextView.addTextChangedListener(it) }
        }
    }

    /**
     * Holds a label and a Spinner. The spinner shows the first of each option pair, and the second
     * of the pair is the value written back.
     */
    private class SelectViewHolder(parentView: ViewGroup) :
        LinearLayoutViewHolder(inflatedView(LayoutInflater.from(parentView.context), parentView)) {

        private val labelView = MaterialTextView(itemView.context).also { addView(it) }
        private val spinner = Spinner(itemView.context).also { addView(it) }

        fun bind(item: InteractionItemSelect) {
            labelView.text = item.label
            // Drops the listener bound to the previous item before this item's adapter and
            // selection are set.
            spinner.onItemSelectedListener = null
            spinner.adapter = ArrayAdapter(
                itemView.context,
                android.R.layout.simple_spinner_dropdown_item,
                item.options.map { it.first }
            )
            // Selects the option whose value equals item.value. With no match, indexOfFirst gives
            // -1, which is raised to 0. For example, values ["a","b"] with value "b" select 1, and
            // with value "x" select 0.
            spinner.setSelection(item.options.indexOfFirst { it.second == item.value }.coerceAtLeast(0))
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Stores both the position and that option's value in the item, so the item
                    // holds the user's choice.
                    item.selectedPosition = position
                    item.value = item.options[position].second
                }

                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
        }
    }

    /**
     * Rows match by class and key, so a text item and a button with the same key stay distinct;
     * contents are compared with the items' equals.
     */
    private object InteractionItemDiffCallback : DiffUtil.ItemCallback<InteractionItem>() {
        override fun areItemsTheSame(oldItem: InteractionItem, newItem: InteractionItem): Boolean =
            oldItem.javaClass == newItem.javaClass && oldItem.key == newItem.key

        override fun areContentsTheSame(oldItem: InteractionItem, newItem: InteractionItem): Boolean = oldItem == newItem
    }

    /**
     * View types for the non-style rows; button and message view types are theme attribute ids
     * instead.
     */
    private companion object {
        const val VIEW_TYPE_TEXT_INPUT = 1
        const val VIEW_TYPE_SELECT = 2
    }
}
