/*
 * Builds a button as a ConstraintLayout that inflates its own text, icon, spacer and progress-bar
 * container, and can swap that content for a loading spinner. The constructor first finds the
 * inflated children. It then runs loadAttrs, which styles them from the caller's style and falls
 * back to the primary button style. Only after that does it create the ProgressBar, because
 * loadAttrs is what sets the spinner's style id. setText and setImage show the spacer only while
 * both a text and an icon are present. startLoading, stopLoading and isLoading all work through
 * the spinner's visibility.
 */
package se.braveto.identityserver.haapi.android.ui.widget.components

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Space
import android.widget.TextView

import androidx.annotation.AttrRes
import androidx.annotation.StyleRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.runtime.internal.StabilityInferred
import androidx.constraintlayout.widget.ConstraintLayout

import se.braveto.identityserver.haapi.android.ui.widget.R

@StabilityInferred(parameters = 0)
class Button @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    @AttrRes defStyleAttr: Int = 0,
    @StyleRes defStyleRes: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr, defStyleRes), ViewLoadable {

    private val baseView: ConstraintLayout
    private val viewsContainer: LinearLayout
    private val progressBarContainer: LinearLayout
    private val textView: TextView
    private val imageView: ImageView
    private val space: Space

    /**
     * Resource id of the spinner style, written by loadAttrs. It is read once, when the
     * ProgressBar is created, so changing it later would not restyle the existing spinner.
     */
    @StyleRes
    internal var loadingIndicatorStyle = 0
        private set
    private val loadingIndicator: ProgressBar

    /**
     * Assigning this property goes through setText, so the spacer is updated as well.
     */
    internal var text: CharSequence?
        get() = textView.text
        set(value) = setText(value)

    internal var image: Drawable?
        get() = imageView.drawable
        set(value) = setImage(value)

    internal val textViewGravity: Int
        get() = textView.gravity

    init {
        // Inflating with this as the root attaches the layout's children directly to the button,
        // so findViewById can find them below.
        View.inflate(context, R.layout.hui_button, this).also {
            baseView = findViewById(R.id.hui_button_base_view)
            viewsContainer = findViewById(R.id.hui_button_views_container)
            progressBarContainer = findViewById(R.id.hui_button_progress_bar_container)
            textView = findViewById(R.id.hui_button_text_view)
            imageView = findViewById(R.id.hui_button_image_view)
            space = findViewById(R.id.hui_button_spacer)
        }

        // Must run after the children are found, because it writes to them, and before the
        // ProgressBar is built, because it sets loadingIndicatorStyle.
        loadAttrs(attrs, defStyleAttr, defStyleRes)

        // Built in code rather than in the layout, so the style resolved from attributes can be
        // passed as defStyleRes.
        loadingIndicator = ProgressBar(context, null, 0, loadingIndicatorStyle)
        setLoading(false)

        // addView gives the spinner default layout params, which the next two lines widen to fill
        // the container.
        progressBarContainer.addView(loadingIndicator)

        loadingIndicator.layoutParams.height = LayoutParams.MATCH_PARENT
        loadingIndicator.layoutParams.width = LayoutParams.MATCH_PARENT
    }

    fun setText(text: CharSequence?) {
        textView.text = text
        // For example, the text "OK" with no icon gives GONE, so no gap is left beside the text.
        space.visibility =
            if (text.isNullOrEmpty() || imageView.drawable == null) View.GONE
            else View.VISIBLE
    }

    fun setImage(image: Drawable?) {
        imageView.setImageDrawable(image)
        imageView.visibility = if (image != null) View.VISIBLE else View.GONE
        space.visibility =
            if (image != null && !textView.text.isNullOrEmpty()) View.VISIBLE
            else View.GONE
    }

    fun focus() {
        textView.setTypeface(null, Typeface.BOLD)
    }

    fun unfocus() {
        textView.setTypeface(null, Typeface.NORMAL)
    }

    override fun startLoading() = setLoading(true)

    override fun stopLoading() = setLoading(false)

    override val isLoading: Boolean
        get() = loadingIndicator.visibility == VISIBLE

    /**
     * Each value is looked up first in the caller's style (a), then in the primary style
     * (primaryDefStyleAttr), then in a built-in default.
     */
    private fun loadAttrs(attributeSet: AttributeSet?, defStyleAttr: Int, @StyleRes defStyleRes: Int) {
        val a = context.obtainStyledAttributes(attributeSet, R.styleable.Button, defStyleAttr, defStyleRes)
        val primaryDefStyleAttr = context.obtainStyledAttributes(attributeSet, R.styleable.Button, R.attr.huiButtonPrimaryStyle, 0)

        val backgroundDrawable = a.getDrawable(R.styleable.Button_huiButtonBackground) ?: primaryDefStyleAttr.getDrawable(R.styleable.Button_huiButtonBackground) ?: AppCompatResources.getDrawable(
            context,
            R.drawable.hui_button_primary_shape
        )
        background = backgroundDrawable

        // The assignment inside let returns Unit, which is not null, so the run branch executes
        // only when the caller's style has no foreground.
        a.getDrawable(R.styleable.Button_huiButtonSelectableForeground)?.let { foreground = it }
            ?: run {
                if (primaryDefStyleAttr.getDrawable(R.styleable.Button_huiButtonSelectableForeground) == null) {
                    // Neither style defines a foreground: fall back to the theme's selectable item background.
                    val outValue = TypedValue()
                    context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
                    foreground = AppCompatResources.getDrawable(context, outValue.resourceId)
                }
            }

        val imageDrawable = a.getDrawable(R.styleable.Button_huiButtonIconSrc)
            ?: primaryDefStyleAttr.getDrawable(R.styleable.Button_huiButtonIconSrc)
        setImage(imageDrawable)

        textView.setTextAppearance(
            a.getResourceId(
                R.styleable.Button_huiButtonTextAppearance,
                primaryDefStyleAttr.getResourceId(
                    R.styleable.Button_huiButtonTextAppearance,
                    R.style.TextAppearance_Haapi_Android_Ui_Widget_Button_Primary
                )
            )
        )

        // When neither style sets android:gravity, the fallback number 0x11 is used.
        viewsContainer.gravity = a.getInt(
            R.styleable.Button_android_gravity,
            primaryDefStyleAttr.getInt(R.styleable.Button_android_gravity, 0x11)
        )
        // Assigned directly rather than through setText. It is null when no android:text is given.
        textView.text = a.getText(R.styleable.Button_android_text)

        loadingIndicatorStyle = a.getResourceId(
            R.styleable.Button_huiButtonLoadingIndicatorStyle,
            primaryDefStyleAttr.getResourceId(
                R.styleable.Button_huiButtonLoadingIndicatorStyle,
                R.style.Haapi_Android_UI_Widget_Button_LoadingIndicator_Primary
            )
        )

        // Minimum height comes only from the caller's style and defaults to 0.
        baseView.minHeight = a.getDimensionPixelOffset(R.styleable.Button_minHeight, 0)
        // One padding value is used on all four sides, defaulting to the hui_padding dimension.
        val padding = a.getDimensionPixelOffset(
            R.styleable.Button_huiButtonPadding,
            a.resources.getDimensionPixelOffset(R.dimen.hui_padding)
        )
        viewsContainer.setPadding(padding, padding, padding, padding)

        // Both arrays are recycled only after every read, because reading a recycled TypedArray
        // throws.
        primaryDefStyleAttr.recycle()
        a.recycle()
    }

    /**
     * INVISIBLE keeps the space of the text and icon, so the button keeps its size while the
     * spinner shows. Turning clickable off stops taps while loading.
     */
    private fun setLoading(loading: Boolean) {
        if (loading) {
            progressBarContainer.visibility = VISIBLE
            loadingIndicator.visibility = VISIBLE

            textView.visibility = INVISIBLE
            imageView.visibility = INVISIBLE

            isClickable = false
        } else {
            progressBarContainer.visibility = GONE
            loadingIndicator.visibility = GONE

            textView.visibility = VISIBLE
            imageView.visibility = VISIBLE

            isClickable = true
        }
    }

    companion object {
        /**
         * Each factory passes a theme attribute as defStyleAttr. For primary, both TypedArrays in
         * loadAttrs resolve the same style.
         */
        fun primary(context: Context) = Button(context, null, R.attr.huiButtonPrimaryStyle, 0)

        fun secondary(context: Context) = Button(context, null, R.attr.huiButtonSecondaryStyle, 0)

        fun text(context: Context) = Button(context, null, R.attr.huiButtonTextStyle, 0)
    }
}
