/*
 * Shows a message as a horizontal row with an optional icon beside its text. The constructor reads
 * the MessageView style attributes once into the style fields, and bind() falls back to them
 * whenever a caller passes null. The init block calls bind() with only nulls, so a new view shows
 * its style's defaults. bindUserCode() reuses bind() and adds a single copy button on its first
 * call, which later calls reuse.
 */
package se.braveto.identityserver.haapi.android.ui.widget.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StyleRes
import androidx.appcompat.content.res.AppCompatResources
import se.braveto.identityserver.haapi.android.ui.widget.R

/**
 * A message: an optional icon beside its text, styled by the MessageView attributes of its style (one per
 * [se.braveto.identityserver.haapi.android.ui.widget.models.MessageStyleAttribute]). The user code variant
 * ([userCode]) adds a button that copies the codes.
 */
class MessageView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    @AttrRes defStyleAttr: Int = 0,
    @StyleRes defStyleRes: Int = 0
) : LinearLayout(context, attributeSet, defStyleAttr, defStyleRes) {

    /**
     * Both views come from the inflated hui_message_view layout; copyButton stays null until
     * bindUserCode() first runs.
     */
    private val iconView: ImageView
    private val textView: TextView
    private var copyButton: Button? = null

    /**
     * These are the style's own values, read once at construction, which bind() restores whenever
     * its matching argument is null.
     */
    private val styleIcon: Drawable?
    private val styleIconTint: ColorStateList?
    private val styleIconBackground: Drawable?
    @StyleRes
    private val styleTextAppearance: Int

    init {
        // Horizontal orientation places the icon beside the text, and vertical centring lines the
        // two up.
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // Inflating with this view as the root attaches the layout's children directly to it, so
        // findViewById below finds them.
        inflate(context, R.layout.hui_message_view, this)
        iconView = findViewById(R.id.hui_message_view_icon_image_view)
        textView = findViewById(R.id.hui_message_view_text_view)

        // Values are resolved from the attribute set first, then the defStyleAttr theme style,
        // then defStyleRes.
        val attributes = context.obtainStyledAttributes(attributeSet, R.styleable.MessageView, defStyleAttr, defStyleRes)
        styleIcon = attributes.getDrawable(R.styleable.MessageView_huiMessageViewIcon)
        styleIconTint = attributes.getColorStateList(R.styleable.MessageView_huiMessageViewIconTint)
        styleIconBackground = attributes.getDrawable(R.styleable.MessageView_huiMessageViewIconBackground)
        // A missing text appearance reads as 0, and bind() then leaves the text's appearance
        // untouched.
        styleTextAppearance = attributes.getResourceId(R.styleable.MessageView_huiMessageViewTextAppearance, 0)
        // The background is replaced only when the style gives one; otherwise the layout's own
        // background is kept.
        attributes.getDrawable(R.styleable.MessageView_huiMessageViewBackground)?.let { background = it }
        attributes.recycle()

        // Binding with only nulls applies the style's icon, tint, background and text appearance.
        bind(null, null, null, null, null)
    }

    /**
     * Shows [text]; each non-null resource replaces what the style gives, a null one restores it.
     */
    fun bind(
        text: CharSequence?,
        @ColorRes tintIcon: Int?,
        @DrawableRes icon: Int?,
        @DrawableRes iconBackground: Int?,
        @StyleRes textAppearanceRes: Int?
    ) {
        (textAppearanceRes ?: styleTextAppearance).takeIf { it != 0 }?.let { textView.setTextAppearance(it) }
        textView.text = text
        // A given resource is loaded through AppCompatResources, and a null one puts back
        // styleIcon.
        iconView.setImageDrawable(icon?.let { AppCompatResources.getDrawable(context, it) } ?: styleIcon)
        iconView.imageTintList = tintIcon?.let { AppCompatResources.getColorStateList(context, it) } ?: styleIconTint
        iconView.background = iconBackground?.let { AppCompatResources.getDrawable(context, it) } ?: styleIconBackground
        // The icon is hidden when neither the argument nor the style supplies a drawable, so the
        // text has the row to itself.
        iconView.visibility = if (iconView.drawable != null) View.VISIBLE else View.GONE
    }

    /**
     * Shows the user codes, one a line, and a button titled [copyButtonTitle] that copies them to the clipboard.
     */
    fun bindUserCode(codes: List<String>, copyButtonTitle: String) {
        // For example, ["AB12", "CD34"] becomes "AB12\nCD34", which is both shown and copied.
        val joinedCodes = codes.joinToString("\n")
        // The nulls reset the icon, tint and text appearance to the style's values.
        bind(joinedCodes, null, null, null, null)
        // The button is created and added only once, so repeated calls update one button instead
        // of stacking new ones.
        val button = copyButton ?: Button.text(context).also {
            copyButton = it
            addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
        button.text = copyButtonTitle
        // The listener is replaced on each call, so it always copies the latest codes, labelled
        // with copyButtonTitle.
        button.setOnClickListener {
            // getSystemService can return null, and then the safe call makes the click do nothing.
            context.getSystemService(ClipboardManager::class.java)
                ?.setPrimaryClip(ClipData.newPlainText(copyButtonTitle, joinedCodes))
        }
    }

    companion object {
        /**
         * Passing huiMessageViewUserCodeStyle as defStyleAttr lets the theme's user code style
         * supply the attribute defaults.
         */
        fun userCode(context: Context, codes: List<String>, copyButtonTitle: String): MessageView =
            MessageView(context, null, R.attr.huiMessageViewUserCodeStyle).apply {
                bindUserCode(codes, copyButtonTitle)
            }
    }
}
