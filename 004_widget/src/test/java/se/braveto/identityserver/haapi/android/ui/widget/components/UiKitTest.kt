/*
 * Builds each widget component straight from attribute sets under the widget's base theme, as
 * inflation from XML would, and checks that the attributes reach the inner views. It also drives
 * each component's state, such as loading, errors, the password toggle and expanding, and checks
 * the views it changes. The info and expandable views go through laidOut first, because their
 * margins and list children are only checked after a measure and a layout pass.
 */
package se.braveto.identityserver.haapi.android.ui.widget.components

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import se.braveto.identityserver.haapi.android.ui.widget.R
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.InfoMessage
import se.braveto.identityserver.haapi.android.ui.widget.models.MessageStyleAttribute

@RunWith(RobolectricTestRunner::class)
class UiKitTest {

    /**
     * The components resolve their styles and theme attributes from this context, so they get the
     * widget's base theme.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Haapi_Ui_Widget_BaseTheme)

    private fun attrs(vararg pairs: Pair<Int, String>) =
        Robolectric.buildAttributeSet().apply { pairs.forEach { addAttribute(it.first, it.second) } }.build()

    /**
     * A parent gives the view layout params; it is then measured at exactly 1080 px wide with free
     * height and laid out at its measured height, which lets a RecyclerView create its children.
     */
    private fun <V : View> laidOut(view: V): V = view.also {
        FrameLayout(context).addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        it.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        it.layout(0, 0, 1080, it.measuredHeight)
    }

    @Test
    fun `components inflate under the widget theme with their styled attributes`() {
        val button = Button(context, attrs(android.R.attr.text to "Sign in", R.attr.huiButtonIconSrc to "@drawable/hui_default_authenticator_drawable"))
        assertEquals("Sign in", button.text)
        assertNotNull(button.findViewById<ImageView>(R.id.hui_button_image_view).drawable)
        assertTrue(button.background is GradientDrawable)
        // Loading makes the text INVISIBLE rather than GONE, so the button keeps its size.
        button.startLoading()
        assertTrue(button.isLoading)
        assertEquals(View.INVISIBLE, button.findViewById<TextView>(R.id.hui_button_text_view).visibility)
        // The text style of the theme has a plain color background, unlike the gradient of the
        // default button.
        assertTrue("text button style of the theme", Button.text(context).background is ColorDrawable)

        val header = HeaderView(context, attrs(android.R.attr.title to "Welcome", android.R.attr.src to "@drawable/hui_ic_warningrounded",
            R.attr.huiTextGravity to "start"))
        assertEquals("Welcome", header.title.toString())
        assertNotNull(header.imageViewDrawable)
        // The mask keeps only the horizontal bits of the gravity, so a gravity of START with
        // CENTER_VERTICAL still compares equal to START.
        assertEquals(Gravity.START, header.textViewGravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK)

        // Given in px, so the margin is 7 with no density scaling.
        val info = InfoView(context, attrs(R.attr.huiInfoViewMarginTop to "7px"))
        info.setInfoMessages(listOf(InfoMessage("Check your phone", MessageStyleAttribute.INFO), InfoMessage("Wrong code", MessageStyleAttribute.ERROR)))
        laidOut(info)
        assertEquals(7, (info.findViewById<ConstraintLayout>(R.id.hui_info_view_root_layout).layoutParams as ViewGroup.MarginLayoutParams).topMargin)
        // One row per message: two messages give two children, which only exist after the layout
        // pass.
        assertEquals(2, info.findViewById<RecyclerView>(R.id.hui_info_view_recycler_view).childCount)

        val input = InputTextView(context, attrs(android.R.attr.inputType to "textPassword", android.R.attr.title to "Password",
            R.attr.huiInputTextViewType to "outlined"))
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, input.getInputType())
        assertTrue("masked", input._textInputEditText.transformationMethod is PasswordTransformationMethod)
        // The end icon of a password field is the toggle; clicking it drops the masking.
        input._textInputEditLayout.findViewById<View>(com.google.android.material.R.id.text_input_end_icon).performClick()
        assertFalse("the toggle shows the text", input._textInputEditText.transformationMethod is PasswordTransformationMethod)
        assertEquals(InputTextViewType.OUTLINED, input._inputTextViewType)
        assertEquals("Password", input._textInputEditLayout.hint.toString())
        input.setError("Wrong password")
        assertEquals("Wrong password", input._textInputEditLayout.error.toString())
        // Setting an error also turns the input's text to the error color.
        assertEquals(input.errorColor, input._textInputEditText.currentTextColor)
        input.setError(null)
        // A null error clears the layout's error.
        assertEquals(null, input._textInputEditLayout.error)

        val expandable = laidOut(ExpandableInfoView(context, attrs(R.attr.titleText to "Details", R.attr.bodyText to "Scan the code",
            R.attr.expanded to "true")))
        val content = expandable.findViewById<View>(R.id.hui_expandable_info_view_content)
        assertTrue(expandable.isExpanded())
        assertEquals(View.VISIBLE, content.visibility)
        // A click on the view itself toggles it, so an expanded view collapses and its content
        // goes GONE.
        expandable.performClick()
        assertFalse(expandable.isExpanded())
        assertEquals(View.GONE, content.visibility)
    }
}
