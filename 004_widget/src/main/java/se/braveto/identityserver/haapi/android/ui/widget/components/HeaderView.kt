/*
 * A header bar built on ConstraintLayout that inflates a layout holding an image, a spacer and a
 * title text, then styles itself from XML attributes. Each attribute is read first from the
 * caller's style and then from the huiHeaderViewStyle theme style, and finally falls back to a
 * built-in default. The title and image setters each end by recomputing the spacer, so the gap
 * between image and text appears only when both are present. The internal getters expose the
 * current text, gravity and drawable for tests.
 */
package se.braveto.identityserver.haapi.android.ui.widget.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.Space
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StyleRes
import androidx.annotation.VisibleForTesting
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import com.google.android.material.textview.MaterialTextView
import kotlin.jvm.JvmOverloads
import se.braveto.identityserver.haapi.android.ui.widget.R

class HeaderView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    @AttrRes defStyleAttr: Int = 0,
    @StyleRes defStyleRes: Int = 0
) : ConstraintLayout(context, attributeSet, defStyleAttr, defStyleRes) {

    private val imageView: ImageView
    private val space: Space
    private val textView: MaterialTextView

    init {
        // The layout is attached to this view. The three lookups must come before loadAttrs,
        // because loadAttrs calls setTitle and setImageResource, and those read these fields.
        val view = LayoutInflater.from(context).inflate(R.layout.hui_header_view, this, true)
        imageView = view.findViewById(R.id.hui_header_view_image_view)
        space = view.findViewById(R.id.hui_header_view_space)
        textView = view.findViewById(R.id.hui_header_view_text_view)

        loadAttrs(attributeSet, defStyleAttr, defStyleRes)
    }

    /**
     * Only the private setter pushes a colour to the image view. The WHITE default is the field
     * value and is not applied to the image view until setImageBackgroundColor is called.
     */
    @VisibleForTesting
    @ColorInt
    internal var _imageBackgroundColor: Int = Color.WHITE
        private set(value) {
            field = value
            imageView.setBackgroundColor(value)
        }

    internal val textViewGravity: Int
        get() = textView.gravity

    internal val title: CharSequence?
        get() = textView.text

    internal val imageViewDrawable: Drawable?
        get() = imageView.drawable

    fun setTitle(title: CharSequence?) {
        textView.text = title
        // A null or empty title, such as "", hides the text view instead of leaving an empty line.
        textView.isVisible = (title != null && title.isNotEmpty())
        updateImageToTextSpaceVisibility()
    }

    fun setImageResource(@DrawableRes imageResource: Int) {
        imageView.setImageResource(imageResource)
        updateImageToTextSpaceVisibility()
    }

    fun setImageBitmap(imageBitmap: Bitmap) {
        imageView.setImageBitmap(imageBitmap)
        updateImageToTextSpaceVisibility()
    }

    fun setImageDrawable(imageDrawable: Drawable?) {
        imageView.setImageDrawable(imageDrawable)
        updateImageToTextSpaceVisibility()
    }

    fun setImageBackgroundColor(@ColorInt colorInt: Int) {
        _imageBackgroundColor = colorInt
    }

    /**
     * Two TypedArrays are resolved for the same styleable. For each value, viewAttrs wins, then
     * defaultStyleAttrs, then the hard-coded default.
     */
    private fun loadAttrs(attributeSet: AttributeSet?, @AttrRes defStyleAttr: Int, @StyleRes defStyleRes: Int) {
        val viewAttrs = context.obtainStyledAttributes(
            attributeSet,
            R.styleable.HeaderView,
            defStyleAttr,
            defStyleRes
        )

        val defaultStyleAttrs = context.obtainStyledAttributes(
            attributeSet,
            R.styleable.HeaderView,
            R.attr.huiHeaderViewStyle,
            0
        )

        textView.setTextAppearance(
            viewAttrs.getResourceId(R.styleable.HeaderView_huiHeaderViewTextAppearance,
                defaultStyleAttrs.getResourceId(R.styleable.HeaderView_huiHeaderViewTextAppearance,
                    R.style.TextAppearance_Haapi_Android_Ui_Widget_HeaderView))
        )

        val background =
            viewAttrs.getResourceId(
                R.styleable.HeaderView_huiHeaderViewBackground,
                defaultStyleAttrs.getResourceId(R.styleable.HeaderView_huiHeaderViewBackground, 0)
            )

        // The background attribute may be a drawable reference or a literal colour. A literal
        // colour yields resource id 0, so that case falls through to getColor. If neither array
        // sets the attribute, the background becomes transparent.
        if (background != 0) {
            setBackgroundResource(background)
        } else {
            setBackgroundColor(
                viewAttrs.getColor(
                    R.styleable.HeaderView_huiHeaderViewBackground,
                    defaultStyleAttrs.getColor(R.styleable.HeaderView_huiHeaderViewBackground, Color.TRANSPARENT)
                )
            )
        }

        textView.gravity = viewAttrs.getInt(
            R.styleable.HeaderView_huiTextGravity,
            defaultStyleAttrs.getInt(R.styleable.HeaderView_huiTextGravity, Gravity.CENTER)
        )
        // Only a null from viewAttrs falls back to the default style. A title set to an empty
        // string in XML still wins, and setTitle then hides the text.
        setTitle(
            if (viewAttrs.getText(R.styleable.HeaderView_android_title) != null)
                viewAttrs.getText(R.styleable.HeaderView_android_title)
            else defaultStyleAttrs.getText(R.styleable.HeaderView_android_title)
        )

        val imageResource =
            viewAttrs.getResourceId(R.styleable.HeaderView_android_src, defaultStyleAttrs.getResourceId(R.styleable.HeaderView_android_src, 0))
        // An id of 0 means no image was given, so the image view keeps whatever the layout set.
        if (imageResource != 0) {
            setImageResource(imageResource)
        }

        // Both TypedArrays are released after their last read and must not be used afterwards.
        defaultStyleAttrs.recycle()
        viewAttrs.recycle()
    }

    private fun updateImageToTextSpaceVisibility() {
        val text = textView.text
        // For example, with the title "Sign in" and no drawable the spacer is hidden. It shows
        // only when the text is non-empty and a drawable is set.
        space.isVisible = (text != null && text.isNotEmpty()) && imageView.drawable != null
    }
}
