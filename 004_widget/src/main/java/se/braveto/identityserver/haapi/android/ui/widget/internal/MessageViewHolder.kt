/*
 * Wraps a MessageView as a RecyclerView row. The view is built in code rather than inflated, and
 * it is styled by the theme attribute passed to from, which InteractionAdapter uses as its view
 * type. bind hands the content through to the view.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal

import android.view.ViewGroup
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StyleRes
import androidx.recyclerview.widget.RecyclerView
import se.braveto.identityserver.haapi.android.ui.widget.components.MessageView

/**
 * View holder of one [MessageView], styled by the theme attribute it was created with.
 */
internal class MessageViewHolder private constructor(private val messageView: MessageView) :
    RecyclerView.ViewHolder(messageView) {

    /**
     * Forwards all five values to the view as they are; InteractionAdapter passes only the text
     * and null for the icon tint, icon, background and appearance.
     */
    fun bind(
        text: CharSequence?,
        @ColorRes tintIcon: Int?,
        @DrawableRes icon: Int?,
        @DrawableRes iconBackground: Int?,
        @StyleRes textAppearanceRes: Int?
    ) = messageView.bind(text, tintIcon, icon, iconBackground, textAppearanceRes)

    companion object {
        // The attribute set is null, so the style comes only from defStyleAttr in the theme.
        fun from(parentView: ViewGroup, @AttrRes defStyleAttr: Int): MessageViewHolder =
            MessageViewHolder(MessageView(parentView.context, null, defStyleAttr).apply {
                // Set here because the view is not inflated into a parent: it spans the full width
                // and is as tall as its content.
                layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            })
    }
}
