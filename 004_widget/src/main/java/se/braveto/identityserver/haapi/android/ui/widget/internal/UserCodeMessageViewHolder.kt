/*
 * Holds one user-code MessageView inside a LinearLayoutViewHolder, creating it on the first bind
 * and rebinding it on later binds.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import se.braveto.identityserver.haapi.android.ui.widget.R
import se.braveto.identityserver.haapi.android.ui.widget.components.MessageView

internal class UserCodeMessageViewHolder private constructor(itemView: View) : LinearLayoutViewHolder(itemView) {
    private var messageView: MessageView? = null

    fun bind(codes: List<String>, copyButtonTitle: String) {
        // A title that is empty or only whitespace falls back to the hui_user_code_copy_button
        // string resource.
        val resolvedCopyButtonTitle = copyButtonTitle.ifBlank {
            itemView.context.getString(R.string.hui_user_code_copy_button)
        }

        // On the first call messageView is null, so this rebind is skipped and the view is created
        // and added instead; later binds reuse that view, so views never stack up.
        messageView?.bindUserCode(codes, resolvedCopyButtonTitle)
        if (messageView == null) {
            messageView = MessageView.userCode(itemView.context, codes, resolvedCopyButtonTitle)
            messageView?.let { addView(it) }
        }
    }

    companion object {
        fun from(parentView: ViewGroup): UserCodeMessageViewHolder {
            val layoutInflater = LayoutInflater.from(parentView.context)
            return UserCodeMessageViewHolder(inflatedView(layoutInflater, parentView))
        }
    }
}
