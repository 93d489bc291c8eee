/*
 * A ConstraintLayout that shows a vertical list of info messages in a RecyclerView, styled from
 * XML attributes. Construction inflates the layout, sets the spacing between rows, applies the
 * background and margins, and then attaches a ListAdapter. setInfoMessages hands a new list to
 * that adapter, which diffs it against the current one. Each item's view type is the style
 * attribute of its messageStyleAttribute. The user-code type gets its own holder, and every other
 * type goes to MessageViewHolder with that attribute as its style.
 */
package se.braveto.identityserver.haapi.android.ui.widget.components

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.AttrRes
import androidx.annotation.StyleRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.JvmOverloads
import se.braveto.identityserver.haapi.android.ui.widget.R
import se.braveto.identityserver.haapi.android.ui.widget.internal.MessageViewHolder
import se.braveto.identityserver.haapi.android.ui.widget.internal.UserCodeMessageViewHolder
import se.braveto.identityserver.haapi.android.ui.widget.internal.configureVerticalSeparation
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.UserCodeInfoMessage
import se.braveto.identityserver.haapi.android.ui.widget.models.InfoMessageModel
import se.braveto.identityserver.haapi.android.ui.widget.models.MessageStyleAttribute

class InfoView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    @AttrRes defStyleAttr: Int = 0,
    @StyleRes defStyleRes: Int = 0
) : ConstraintLayout(context, attributeSet, defStyleAttr, defStyleRes) {

    private val recyclerView: RecyclerView
    private var adapter: MessagesAdapter

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.hui_info_view, this, true)
        recyclerView = view.findViewById(R.id.hui_info_view_recycler_view)
        // Row spacing comes from a theme attribute. If the theme does not set it, the hui_spacing
        // dimension is used.
        recyclerView.configureVerticalSeparation(
            dividerStyleAttr = R.styleable.Theme_Haapi_Ui_Widget_BaseTheme_huiRecyclerViewMessageVerticalSpacing,
            defaultDividerHeight = resources.getDimensionPixelOffset(R.dimen.hui_spacing)
        )

        loadAttrs(attributeSet, defStyleAttr, defStyleRes)


        // The adapter is created after loadAttrs, and nothing in loadAttrs touches it, so the
        // order here is free.
        adapter = MessagesAdapter()

        recyclerView.adapter = adapter
    }

    /**
     * ListAdapter diffs the new list against the shown one and animates only the changes.
     * Submitting the same list instance again is ignored, so callers should pass a new list.
     */
    fun setInfoMessages(messageItems: List<InfoMessageModel>) {
        adapter.submitList(messageItems)
    }

    private fun loadAttrs(attributeSet: AttributeSet?, @AttrRes defStyleAttr: Int, @StyleRes defStyleRes: Int) {
        val viewAttrs = context.obtainStyledAttributes(
            attributeSet,
            R.styleable.InfoView,
            defStyleAttr,
            defStyleRes
        )

        val defaultStyleAttrs = context.obtainStyledAttributes(
            attributeSet,
            R.styleable.InfoView,
            R.attr.huiInfoViewStyle,
            0
        )

        // The background is resolved the same way as in HeaderView: a drawable reference first,
        // else a literal colour, else transparent.
        val background =
            viewAttrs.getResourceId(
                R.styleable.InfoView_huiInfoViewBackground,
                defaultStyleAttrs.getResourceId(R.styleable.InfoView_huiInfoViewBackground, 0)
            )

        if (background != 0) {
            setBackgroundResource(background)
        } else {
            setBackgroundColor(
                viewAttrs.getColor(
                    R.styleable.InfoView_huiInfoViewBackground,
                    defaultStyleAttrs.getColor(R.styleable.InfoView_huiInfoViewBackground, Color.TRANSPARENT)
                )
            )
        }

        // The margins go on the inner root layout's params, not on this view. They are read only
        // from viewAttrs, with no fallback to the default style, so each defaults to 0 px.
        val rootLayout = findViewById<ConstraintLayout>(R.id.hui_info_view_root_layout)
        val rootLayoutParams = rootLayout.layoutParams as LayoutParams
        val marginLeft = viewAttrs.getDimensionPixelOffset(
            R.styleable.InfoView_huiInfoViewMarginLeft,
            0
        )

        val marginTop = viewAttrs.getDimensionPixelOffset(
            R.styleable.InfoView_huiInfoViewMarginTop,
            0
        )

        val marginRight = viewAttrs.getDimensionPixelOffset(
            R.styleable.InfoView_huiInfoViewMarginRight, 0
        )
        val marginBottom = viewAttrs.getDimensionPixelOffset(
            R.styleable.InfoView_huiInfoViewMarginBottom, 0
        )

        rootLayoutParams.setMargins(marginLeft, marginTop, marginRight, marginBottom)


        defaultStyleAttrs.recycle()
        viewAttrs.recycle()
    }

    /**
     * Rows are keyed by view type, so items that share a style attribute can reuse each other's
     * holders.
     */
    private class MessagesAdapter : ListAdapter<InfoMessageModel, RecyclerView.ViewHolder>(CONFIG_COMPARATOR) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // The view type is a style attribute id. A match with USERCODE picks the user-code
            // holder. Any other id is passed on as the style that MessageViewHolder.from uses.
            return if (viewType == MessageStyleAttribute.USERCODE.defStyleAttr()) {
                UserCodeMessageViewHolder.from(parent)
            } else {
                MessageViewHolder.from(parent, viewType)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = getItem(position)

            // The user-code holder is bound only when the item is also a UserCodeInfoMessage.
            // Otherwise this branch binds nothing. Any other holder gets the generic fields.
            if (holder is UserCodeMessageViewHolder && item is UserCodeInfoMessage) {
                holder.bind(item.codes, item.copyButtonTitle)
            } else if (holder is MessageViewHolder) {
                holder.bind(item.text, item.tintIcon, item.icon, item.iconBackground, item.textAppearanceRes)
            }
        }

        override fun getItemViewType(position: Int): Int {
            val item = getItem(position)

            // Because the type is derived from the item, two items with the same
            // messageStyleAttribute always share a layout.
            return item.messageStyleAttribute.defStyleAttr()
        }

        companion object {
            private val CONFIG_COMPARATOR = object : DiffUtil.ItemCallback<InfoMessageModel>() {

                override fun areItemsTheSame(
                    oldItem: InfoMessageModel,
                    newItem: InfoMessageModel
                ): Boolean {
                    // Identity is plain equality. Any change to an item therefore counts as a
                    // removal plus an insertion, and areContentsTheSame runs only for equal pairs.
                    return oldItem == newItem
                }

                override fun areContentsTheSame(
                    oldItem: InfoMessageModel,
                    newItem: InfoMessageModel
                ): Boolean {
                    // contentEquals compares the characters of the two CharSequences rather than
                    // the object references, so the same text rebuilt as a new object still counts
                    // as unchanged.
                    return oldItem.text.contentEquals(newItem.text) &&
                            oldItem.messageStyleAttribute == newItem.messageStyleAttribute
                }
            }
        }
    }
}
