package se.braveto.identityserver.haapi.android.ui.widget.internal

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import java.lang.ref.WeakReference

import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.ui.widget.components.Button
import se.braveto.identityserver.haapi.android.ui.widget.components.ViewLoadable

/**
 * View holder to display an authenticator selector.
 *
 * @param itemView Inflated widget view.
 */
class AuthenticatorSelectorViewHolder private constructor(itemView: View) :
    LinearLayoutViewHolder(itemView), ViewLoadable {
    /**
     * The constructor is private so the holder is always built over the shared inflated layout.
     */
    companion object {
        /**
         * Inflates widget and adds it to parent view.
         */
        fun from(parentView: ViewGroup): AuthenticatorSelectorViewHolder {
            val layoutInflater = LayoutInflater.from(parentView.context)
            return AuthenticatorSelectorViewHolder(
                inflatedView(layoutInflater, parentView)
            )
        }
    }

    /**
     * The selector is a secondary-styled button and is the only child added to this holder.
     */
    private val selector = Button.secondary(
        itemView.context,
    )

    /**
     * Check if the view is in loading state.
     */
    override val isLoading: Boolean
        get() {
            // Loading state is delegated entirely to the selector button.
            return selector.isLoading
        }

    init {
        addView(selector)
    }

    /**
     * Binds data to this view.
     *
     * @param label Selector label.
     * @param imageResourceId Icon resource ID.
     * @param clickHandler Click handler.
     */
    fun bind(
        label: String,
        imageResourceId: Int = 0,
        clickHandler: ((view: WeakReference<ViewLoadable>) -> Unit)
    ) {
        selector.text = label
        // Zero is the default and means no icon; the image is cleared explicitly so a reused
        // holder never keeps a previous icon.
        if (imageResourceId != 0) {
            selector.image = itemView.context.getDrawable(imageResourceId)
        } else {
            selector.image = null
        }
        // Each bind replaces the previous listener, so only the latest click handler runs.
        selector.setOnClickListener {
            HaapiLogger.debug(
                javaClass,
                UIWidgetFollowUpTag.HAAPI_UI_COMPONENT,
                "Selector $label clicked"
            )
            // Loading starts before the handler runs, so the handler receives the holder already
            // in loading state and must call stopLoading when done.
            startLoading()
            // The handler gets a weak reference so holding on to it does not keep this holder
            // alive.
            clickHandler.invoke(WeakReference(this))
        }
    }

    override fun startLoading() {
        selector.startLoading()
        HaapiLogger.debug(
            javaClass, UIWidgetFollowUpTag.HAAPI_UI_COMPONENT, "Start loading was called"
        )
    }

    override fun stopLoading() {
        selector.stopLoading()
        HaapiLogger.debug(
            javaClass, UIWidgetFollowUpTag.HAAPI_UI_COMPONENT, "Stop loading was called"
        )
    }


    /**
     * Focuses on this view.
     */
    fun focus() {
        selector.focus()
    }

    /**
     * Removes focus from this view.
     */
    fun unfocus() {
        selector.unfocus()
    }
}
