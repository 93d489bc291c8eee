/*
 * Wraps an inflated layout holding a title TextView and a Material TextInputLayout with its
 * TextInputEditText, and styles them from XML attributes. Construction inflates the layout, looks
 * up the three children, and then runs loadAttrs. loadAttrs fixes the type, box styling, input
 * type, text appearances and colours. Those values live in fields that setTitle and setError read
 * later, so they branch on the type and restore the saved colours and appearances. Callers reach
 * the text, listeners, hint, input type, error and autofill through this view rather than through
 * the children.
 */
package se.braveto.identityserver.haapi.android.ui.widget.components

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.autofill.AutofillManager
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.StyleRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.ui.widget.R
import se.braveto.identityserver.haapi.android.ui.widget.components.InputTextViewType.BRAVETO
import se.braveto.identityserver.haapi.android.ui.widget.components.InputTextViewType.FILLED
import se.braveto.identityserver.haapi.android.ui.widget.components.InputTextViewType.OUTLINED
import se.braveto.identityserver.haapi.android.ui.widget.internal.UIWidgetFollowUpTag

class InputTextView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    @AttrRes defStyleAttr: Int = 0,
    @StyleRes defStyleRes: Int = 0
) : ConstraintLayout(context, attributeSet, defStyleAttr, defStyleRes) {

    /**
     * Mirrors the hint last given to the edit text through setHint, so that hint can return it.
     */
    private var internalHint: CharSequence? = null

    internal val hint: CharSequence?
        get() = internalHint

    /**
     * Called only from loadAttrs. BRAVETO shows the separate title above an outlined box. FILLED
     * and OUTLINED hide that title, because setTitle puts the title into the layout's floating
     * hint instead.
     */
    private fun setInputTextViewType(value: InputTextViewType) {
        inputTextViewType = value
        when (value) {
            BRAVETO -> {
                textInputEditLayout.boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
                titleTextView.apply {
                    visibility = VISIBLE
                }
            }

            FILLED -> {
                textInputEditLayout.boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_FILLED
                titleTextView.apply {
                    visibility = GONE
                }
            }

            OUTLINED -> {
                textInputEditLayout.boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
                titleTextView.apply {
                    visibility = GONE
                }
            }
        }
    }

    /**
     * The getter returns a new String built from the current text, so later edits do not change a
     * value already read.
     */
    var inputText: CharSequence?
        get() = textInputEditText.text.toString()
        set(value) {
            textInputEditText.setText(value)
        }

    fun addTextChangedListener(textWatcher: TextWatcher) {
        textInputEditText.addTextChangedListener(textWatcher)
    }

    fun removeTextChangedListener(textWatcher: TextWatcher) {
        textInputEditText.removeTextChangedListener(textWatcher)
    }

    /**
     * In BRAVETO mode the title lives only in the separate label and the layout hint is cleared.
     * The other types show the title as the floating hint instead.
     */
    fun setTitle(title: CharSequence?) {
        titleTextView.text = title
        if (inputTextViewType == FILLED || inputTextViewType == OUTLINED) {
            textInputEditLayout.hint = title
        } else {
            textInputEditLayout.hint = null
        }
    }

    /**
     * For example, "Email" becomes "Email *", and characters 5 to 7 (the space and asterisk) are
     * coloured with errorColor. errorColor holds a real colour only after loadAttrs has assigned
     * it.
     */
    fun setTitle(title: CharSequence?, isRequired: Boolean) {
        if (isRequired && title != null) {
            val titleWithAsterisk = "$title$REQUIRED_INDICATOR"
            val spannableString = SpannableString(titleWithAsterisk)
            val asteriskStart = titleWithAsterisk.length - REQUIRED_INDICATOR.length
            val asteriskEnd = titleWithAsterisk.length
            spannableString.setSpan(
                ForegroundColorSpan(errorColor),
                asteriskStart,
                asteriskEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            titleTextView.text = spannableString
            if (inputTextViewType == FILLED || inputTextViewType == OUTLINED) {
                textInputEditLayout.hint = spannableString
            } else {
                textInputEditLayout.hint = null
            }
        } else {
            setTitle(title)
        }
    }

    /**
     * Goes through setInternalHint so the hint property stays in step with the edit text.
     */
    fun setHint(hint: CharSequence?) {
        setInternalHint(hint)
    }

    /**
     * The when checks isPasswordInputType, so a password variation with or without its class,
     * such as TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD, or a numeric password, gets the
     * password toggle and starts masked.
     */
    fun setInputType(inputType: Int) {
        // The transformation method is assigned after the input type, so the one chosen below is
        // the one left in place.
        textInputEditText.setInputType(inputType)
        when {
            isPasswordInputType(inputType) -> {
                textInputEditLayout.endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE
                textInputEditText.transformationMethod = PasswordTransformationMethod.getInstance()
            }

            else -> {
                textInputEditLayout.endIconMode = TextInputLayout.END_ICON_NONE
                // Unmasks the text, which matters when the field was a password type before.
                textInputEditText.transformationMethod = HideReturnsTransformationMethod()
            }
        }
    }

    /**
     * A null error restores the normal look, and any non-null value switches to the error look. In
     * BRAVETO mode the message itself is not shown; only colours and a warning icon signal the
     * error. For password fields the end icon stays the password toggle rather than being
     * replaced.
     */
    fun setError(error: CharSequence?) {
        // Uses the same password check as setInputType, so the end icon set there and the
        // one checked here agree.
        val isPassword = isPasswordInputType(textInputEditText.inputType)
        // Setting the error colour directly on the texts is undone in the else branch by
        // re-applying the saved text appearances, which carry their own colours.
        if (error != null) {
            if (inputTextViewType == BRAVETO) {
                if (!isPassword) {
                    textInputEditLayout.endIconMode = TextInputLayout.END_ICON_CUSTOM
                    textInputEditLayout.setEndIconDrawable(R.drawable.hui_ic_warningrounded)
                }
                // BRAVETO shows no message, so the box stroke in errorColor is what marks the
                // field.
                textInputEditLayout.setBoxStrokeColorStateList(buildColorStateList(errorColor))
            } else {
                textInputEditLayout.error = error
            }
            titleTextView.setTextColor(errorColor)
            textInputEditText.setTextColor(errorColor)
            textInputEditLayout.setEndIconTintList(buildColorStateList(errorColor))
        } else {
            if (inputTextViewType == BRAVETO) {
                if (!isPassword) {
                    textInputEditLayout.endIconMode = TextInputLayout.END_ICON_NONE
                }
                // Restores the stroke colour saved by loadAttrs. Outside BRAVETO the stroke was
                // never recoloured, so nothing is restored there.
                textInputEditLayout.setBoxStrokeColorStateList(buildColorStateList(strokeColor))
            }
            textInputEditLayout.error = null
            titleTextView.setTextAppearance(titleAppearance)
            textInputEditText.setTextAppearance(textInputAppearance)
            textInputEditLayout.setEndIconTintList(buildColorStateList(endIconTintColor))
        }
    }

    /**
     * Only "username" and "password" mark this view and both children as important for autofill.
     * Any other value marks just this view as not important and sets no hints on the children.
     */
    fun setAutofillHint(value: String) {
        autofillHint = value
        when (autofillHint) {
            "username", "password" -> {
                // autofillHint was assigned from the non-null parameter just above, so the !! here
                // never sees null.
                textInputEditText.setAutofillHints(autofillHint!!)
                textInputEditLayout.setAutofillHints(autofillHint!!)
                importantForAutofill = IMPORTANT_FOR_AUTOFILL_YES
                textInputEditText.importantForAutofill = IMPORTANT_FOR_AUTOFILL_YES
                textInputEditLayout.importantForAutofill = IMPORTANT_FOR_AUTOFILL_YES
            }

            else -> {
                importantForAutofill = IMPORTANT_FOR_AUTOFILL_NO
            }
        }

        // getSystemService can return null, and the log then shows isEnabled=null.
        val autofillManager: AutofillManager? = context
            .getSystemService(AutofillManager::class.java)

        HaapiLogger.debug(
            javaClass, UIWidgetFollowUpTag.HAAPI_UI_FLOW_FRAGMENT,
            "Autofill service isEnabled=${autofillManager?.isEnabled}"
        )
    }

    private fun setInternalHint(value: CharSequence?) {
        // Update the hint text
        textInputEditText.hint = value
        internalHint = value
    }

    internal fun getInputType(): Int {
        return textInputEditText.inputType
    }

    /**
     * The class check matters for the number case. TYPE_NUMBER_VARIATION_PASSWORD has the same
     * bits (0x10) as TYPE_TEXT_VARIATION_URI, so without it a text URI field would be treated as a
     * password.
     */
    private fun isPasswordInputType(inputType: Int): Boolean {
        val variation = inputType and InputType.TYPE_MASK_VARIATION
        val inputClass = inputType and InputType.TYPE_MASK_CLASS
        return variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
            variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
            variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD ||
            (inputClass == InputType.TYPE_CLASS_NUMBER && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD)
    }

    /**
     * Reads two TypedArrays: attrs from the caller's style and defaultAttrs from the
     * huiInputTextViewStyle theme attribute. Each value comes from attrs first, then defaultAttrs,
     * then a built-in resource.
     */
    private fun loadAttrs(attributeSet: AttributeSet?, @AttrRes defStyleAttr: Int, @StyleRes defStyleRes: Int) {
        val attrs = context.obtainStyledAttributes(attributeSet, R.styleable.InputTextView, defStyleAttr, defStyleRes)
        val defaultAttrs = context.obtainStyledAttributes(attributeSet, R.styleable.InputTextView, R.attr.huiInputTextViewStyle, 0)

        // Runs first because the hint colouring and setTitle below branch on the type. fromInt
        // picks the type by position, and the default is BRAVETO (0).
        setInputTextViewType(
            InputTextViewType.fromInt(attrs.getInt(
                R.styleable.InputTextView_huiInputTextViewType,
                defaultAttrs.getInt(
                    R.styleable.InputTextView_huiInputTextViewType,
                    BRAVETO.value
                )
            ))
        )

        // If the attribute is absent, the resource id is 0, and the background is cleared.
        try {
            val backgroundResId = attrs.getResourceId(
                R.styleable.InputTextView_huiInputTextViewBackground,
                defaultAttrs.getResourceId(R.styleable.InputTextView_huiInputTextViewBackground, 0)
            )
            setBackgroundResource(backgroundResId)
        } catch (e: Exception) {
            // ignore
        }

        // The same attribute is read again as a colour. A successful read replaces the background
        // set above. A failed read is ignored, so a drawable set above stays.
        try {
            val backgroundResId = attrs.getColor(
                R.styleable.InputTextView_huiInputTextViewBackground,
                defaultAttrs.getColor(R.styleable.InputTextView_huiInputTextViewBackground, 0)
            )
            setBackgroundColor(backgroundResId)
        } catch (e: Exception) {
            // ignore
        }

        val radius = attrs.getDimension(
            R.styleable.InputTextView_huiInputTextViewRadius,
            defaultAttrs.getDimension(
                R.styleable.InputTextView_huiInputTextViewRadius,
                attrs.resources.getDimension(R.dimen.hui_corner_radius)
            )
        )

        val strokeWidth = attrs.getDimension(
            R.styleable.InputTextView_huiInputTextViewStrokeWidth,
            defaultAttrs.getDimension(
                R.styleable.InputTextView_huiInputTextViewStrokeWidth,
                attrs.resources.getDimension(R.dimen.hui_input_text_view_stroke_width)
            )
        )

        // Kept in a field so setError can restore the stroke after an error is cleared.
        strokeColor = attrs.getColor(
            R.styleable.InputTextView_huiInputTextViewStrokeColor,
            defaultAttrs.getColor(
                R.styleable.InputTextView_huiInputTextViewStrokeColor,
                attrs.resources.getColor(R.color.hui_input_text_view_stroke, null)
            )
        )

        // One radius is applied to all four corners. The stroke width is truncated to whole
        // pixels.
        textInputEditLayout.setBoxCornerRadii(radius, radius, radius, radius)
        textInputEditLayout.setBoxStrokeWidth(strokeWidth.toInt())
        textInputEditLayout.boxStrokeColor = strokeColor
        textInputEditLayout.setBoxStrokeColorStateList(buildColorStateList(strokeColor))

        val boxBackgroundColor = attrs.getColor(
            R.styleable.InputTextView_huiInputTextViewBoxBackgroundColor,
            defaultAttrs.getColor(
                R.styleable.InputTextView_huiInputTextViewBoxBackgroundColor,
                Color.WHITE
            )
        )
        textInputEditLayout.boxBackgroundColor = boxBackgroundColor

        // Defaults to TYPE_CLASS_TEXT, which is not a password type, so the field starts with no
        // end icon and unmasked text.
        setInputType(
            attrs.getInt(
                R.styleable.InputTextView_android_inputType,
                defaultAttrs.getInt(R.styleable.InputTextView_android_inputType, InputType.TYPE_CLASS_TEXT)
            )
        )

        textInputAppearance =
            attrs.getResourceId(
                R.styleable.InputTextView_huiInputTextViewTextAppearance,
                defaultAttrs.getResourceId(
                    R.styleable.InputTextView_huiInputTextViewTextAppearance,
                    com.google.android.material.R.style.TextAppearance_MaterialComponents_Body1
                )
            )

        textInputEditText.setTextAppearance(textInputAppearance)
        // android:text and android:hint are read from attrs only, with no fallback to
        // defaultAttrs.
        textInputEditText.setText(attrs.getText(R.styleable.InputTextView_android_text))
        setHint(attrs.getText(R.styleable.InputTextView_android_hint))

        val textColorHintAttrs = intArrayOf(
            android.R.attr.textColorHint
        )
        // The hint colour comes from textColorHint in the chosen text appearance. If that
        // appearance lacks it, the placeholder colour is used.
        val textColorHintStyle = context.obtainStyledAttributes(textInputAppearance, textColorHintAttrs)
        val textColorHint = textColorHintStyle.getColor(
            0,
            attrs.resources.getColor(R.color.hui_placeholder_immutable, null)
        )

        // In FILLED and OUTLINED the floating layout hint shows the title. The edit text's own
        // hint is therefore transparent while unfocused and appears only when the field gains
        // focus.
        if (inputTextViewType == FILLED || inputTextViewType == OUTLINED) {
            textInputEditText.setHintTextColor(
                ColorStateList(
                    arrayOf(
                        intArrayOf(-android.R.attr.state_focused),
                        intArrayOf(android.R.attr.state_focused)
                    ),
                    intArrayOf(Color.TRANSPARENT, textColorHint)
                )
            )
        }
        textColorHintStyle.recycle()

        titleAppearance = attrs.getResourceId(
            R.styleable.InputTextView_huiInputTextViewTitleTextAppearance,
            defaultAttrs.getResourceId(
                R.styleable.InputTextView_huiInputTextViewTitleTextAppearance,
                com.google.android.material.R.style.TextAppearance_MaterialComponents_Body1
            )
        )
        titleTextView.setTextAppearance(titleAppearance)
        // Called after the type is set, so the title goes to the label or the layout hint
        // according to that type.
        setTitle(attrs.getText(R.styleable.InputTextView_android_title))

        // When neither TypedArray supplies a drawable, null is passed.
        val endIconDrawable = attrs.getDrawable(R.styleable.InputTextView_huiInputTextViewErrorIconDrawable)
        if (endIconDrawable != null) {
            textInputEditLayout.setErrorIconDrawable(endIconDrawable)
        } else {
            textInputEditLayout.setErrorIconDrawable(
                defaultAttrs.getDrawable(R.styleable.InputTextView_huiInputTextViewErrorIconDrawable)
            )
        }

        // Used by setError and by the required-title asterisk.
        errorColor = attrs.getColor(
            R.styleable.InputTextView_huiInputTextViewErrorIconTint,
            defaultAttrs.getColor(
                R.styleable.InputTextView_huiInputTextViewErrorIconTint,
                attrs.resources.getColor(R.color.hui_error_immutable, null)
            )
        )

        endIconTintColor = attrs.getColor(
            R.styleable.InputTextView_huiInputTextViewEndIconTint,
            defaultAttrs.getColor(
                R.styleable.InputTextView_huiInputTextViewEndIconTint,
                attrs.resources.getColor(R.color.hui_text_immutable, null)
            )
        )

        // Tints the end icon here too, so the normal tint is in place before any setError call.
        textInputEditLayout.setEndIconTintList(buildColorStateList(endIconTintColor))

        defaultAttrs.recycle()
        attrs.recycle()
    }

    /**
     * ColorStateList picks the first entry that matches. Every state is either focused or not, so
     * some entry always matches, and the colour is the same in every state.
     */
    private fun buildColorStateList(@ColorInt colorInt: Int): ColorStateList {
        return ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_activated), // highest priority
                intArrayOf(android.R.attr.state_enabled),
                intArrayOf(-android.R.attr.state_focused),
                intArrayOf(android.R.attr.state_focused) // lowest priority
            ),
            intArrayOf(
                colorInt, // highest priority
                colorInt,
                colorInt,
                colorInt // lowest priority
            )
        )
    }

    private val titleTextView: TextView
    private val textInputEditLayout: TextInputLayout
    private val textInputEditText: TextInputEditText
    /**
     * The initial values of these fields run before the init block because they come first in the
     * class body. loadAttrs then overwrites them. Moving init above them would reset them to
     * BRAVETO and -1 after loading.
     */
    private var inputTextViewType = BRAVETO
    @StyleRes
    internal var textInputAppearance = -1
        private set

    @StyleRes
    internal var titleAppearance = -1
        private set

    @ColorInt
    internal var errorColor = -1
        private set

    @ColorInt
    internal var endIconTintColor = -1
        private set

    @ColorInt
    private var strokeColor = -1

    internal var autofillHint: String? = null

    internal val _textInputEditLayout: TextInputLayout
        get() = textInputEditLayout

    internal val _textInputEditText: TextInputEditText
        get() = textInputEditText

    internal val _titleTextView: TextView
        get() = titleTextView

    internal val _inputTextViewType: InputTextViewType
        get() = inputTextViewType

    init {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.hui_input_text_view, this, true)

        titleTextView = view.findViewById(R.id.hui_input_text_view_text_view)
        textInputEditLayout = view.findViewById(R.id.hui_input_text_input_layout)
        textInputEditText = view.findViewById<TextInputEditText>(R.id.hui_input_text_view_text_input_edit_text)

        // When a defStyleRes is given, defStyleAttr is passed as 0, so the style resource is the
        // one obtainStyledAttributes applies.
        loadAttrs(attributeSet, if (defStyleRes == 0) defStyleAttr else 0, defStyleRes)
    }

    companion object {
        /**
         * Includes a leading space, which the span length in setTitle accounts for.
         */
        private const val REQUIRED_INDICATOR = " *"
    }
}
