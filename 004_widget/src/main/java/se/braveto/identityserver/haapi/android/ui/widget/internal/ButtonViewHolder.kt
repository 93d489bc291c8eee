package se.braveto.identityserver.haapi.android.ui.widget.internal

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.AttrRes
import androidx.annotation.DrawableRes

import se.braveto.identityserver.haapi.android.ui.widget.R
import se.braveto.identityserver.haapi.android.ui.widget.components.Button
import se.braveto.identityserver.haapi.android.ui.widget.components.ViewLoadable

/**
 * View holder that displays a [Button].
 *
 * @param itemView Inflated [ButtonViewHolder] layout.
 * @param defStyleAttr Default style attribute for [Button].
 */
class ButtonViewHolder private constructor(
    itemView: View, @AttrRes defStyleAttr: Int
) : LinearLayoutViewHolder(itemView), ViewLoadable {

    companion object {
        /**
         * Builds callable view holder.
         */
        fun from(
            parentView: ViewGroup,
            @AttrRes defStyleAttr: Int,
        ): ButtonViewHolder {
            val layoutInflater = LayoutInflater.from(parentView.context)
            return ButtonViewHolder(
                inflatedView(layoutInflater, parentView),
                defStyleAttr
            )
        }
    }

    /**
     * The button is added to this holder before its layout params are read, since width is changed
     * right after.
     */
    private val button: Button = Button(itemView.context, defStyleAttr = defStyleAttr).apply {
        this@ButtonViewHolder.addView(this)
        val typedAttribute = itemView.context.obtainStyledAttributes(
            null, R.styleable.Button, defStyleAttr, 0
        )
        // Zero means no gravity attribute is set, so the button keeps its default width; any other
        // value shrinks it to wrap its content so gravity can position it.
        val horizontalGravity =
            typedAttribute.getInt(R.styleable.Button_huiViewHolderHorizontalGravity, 0)
        this@ButtonViewHolder.setGravity(horizontalGravity)
        if (horizontalGravity != 0) {
            this.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        // The typed array is recycled once both values have been read.
        typedAttribute.recycle()

    }

    override val isLoading: Boolean
        get() = button.isLoading

    /**
     * Starts loading state for the view.
     */
    override fun startLoading() {
        button.startLoading()
    }

    /**
     * Stops loading state for the view.
     */
    override fun stopLoading() {
        button.stopLoading()
    }

    /**
     * Bind data to the view.
     *
     * @param text Text for button view.
     * @param image Image drawable for button view.
     * @param onClickListener Listener for click handling.
     */
    fun bind(
        text: CharSequence?, image: Drawable?, onClickListener: (view: ButtonViewHolder) -> Unit
    ) {
        button.text = text
        button.image = image
        // Each bind replaces the previous listener; loading starts before the listener is invoked,
        // so the listener is responsible for stopping it.
        button.setOnClickListener {
            startLoading()
            onClickListener(this)
        }
    }

    /**
     * Bind data to the view and inflate drawable by [imageResourceId].
     *
     * @param text Text for button view.
     * @param imageResourceId Resource id for image drawable for button view.
     * @param onClickListener Listener for click handling.
     */
    fun bind(
        text: CharSequence?,
        @DrawableRes imageResourceId: Int?,
        onClickListener: (view: ButtonViewHolder) -> Unit
    ) {
        // A null resource id clears the image, and an id that cannot be resolved also yields no
        // image.
        val imageDrawable: Drawable? = if (imageResourceId != null) {
            getDrawableOrNull(itemView.context, imageResourceId)
        } else {
            null
        }

        this.bind(text, imageDrawable, onClickListener)
    }
}
