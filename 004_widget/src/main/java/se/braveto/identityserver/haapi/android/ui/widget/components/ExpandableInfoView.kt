/*
 * Shows a card whose header toggles a collapsible body, rotating a chevron and reporting the state
 * to accessibility services. Construction inflates the layout, reads the title, expanded flag and
 * body from XML, and gives one click listener to both the header and the card, so a tap on either
 * calls toggle. toggle flips the state through setExpanded. That is the only place where the
 * body's visibility, the chevron's rotation and the state description change together.
 */
package se.braveto.identityserver.haapi.android.ui.widget.components

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.annotation.AttrRes
import androidx.compose.runtime.internal.StabilityInferred
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager

import com.google.android.material.card.MaterialCardView
import com.google.android.material.textview.MaterialTextView

import se.braveto.identityserver.haapi.android.ui.widget.R

/**
 * A clickable, expandable info view composed of a tappable header and expandable body.
 * The header displays a title and chevron indicator, while the body contains descriptive text
 * that can be shown or hidden.
 */
@StabilityInferred(parameters = 0)
class ExpandableInfoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    @AttrRes defStyleAttr: Int = 0
) : MaterialCardView(context, attrs, defStyleAttr) {

    private val headerLayout: ConstraintLayout
    private val contentLayout: LinearLayout
    private val titleTextView: MaterialTextView
    private val chevronImageView: ImageView
    private val bodyTextView: MaterialTextView

    /**
     * Starts as false, so setExpanded(false, false) during construction returns at once. The
     * body's visibility then stays as the layout defines it.
     */
    private var isExpanded: Boolean = false

    init {
        // Rounded and flat. Being clickable and focusable lets the card itself take taps and
        // focus.
        radius = resources.getDimension(R.dimen.hui_corner_radius)
        cardElevation = 0f
        isClickable = true
        isFocusable = true

        inflate(context, R.layout.hui_expandable_info_view, this)

        headerLayout = findViewById(R.id.hui_expandable_info_view_header)
        contentLayout = findViewById(R.id.hui_expandable_info_view_content)
        titleTextView = findViewById(R.id.hui_expandable_info_view_title)
        chevronImageView = findViewById(R.id.hui_expandable_info_view_chevron)
        bodyTextView = findViewById(R.id.hui_expandable_info_view_body)

        val attributes = context.obtainStyledAttributes(
            attrs,
            R.styleable.ExpandableInfoView,
            0,
            0
        )

        titleTextView.text = attributes.getString(R.styleable.ExpandableInfoView_titleText) ?: ""
        // No animation is run while the view is still being built.
        setExpanded(attributes.getBoolean(R.styleable.ExpandableInfoView_expanded, false), false)
        bodyTextView.text = attributes.getString(R.styleable.ExpandableInfoView_bodyText) ?: ""

        attributes.recycle()

        // The same listener is shared by the header and the card, so each tap calls toggle exactly
        // once.
        val onClickListener = OnClickListener { toggle() }
        headerLayout.setOnClickListener(onClickListener)
        setOnClickListener(onClickListener)
    }

    override fun toggle() {
        // Calls super first so the card keeps its own toggle behaviour before the expansion flips.
        super.toggle()
        setExpanded(!isExpanded, true)
    }

    private fun setExpanded(expanded: Boolean, animate: Boolean) {
        // Setting the current state again does nothing, so no redundant animation is started.
        if (isExpanded == expanded) return

        isExpanded = expanded
        val chevronRotation = if (this.isExpanded) 90f else 0f

        if (animate) {
            // The transition runs on the parent, so siblings move smoothly as the body resizes. If
            // there is no ViewGroup parent, it falls back to the card itself.
            val parentView = parent as? ViewGroup ?: this

            val autoTransition = AutoTransition()
            autoTransition.duration = 200
            TransitionManager.beginDelayedTransition(parentView, autoTransition)
            // The chevron is animated separately, matching the 200 ms transition: 90 degrees when
            // expanded, 0 when collapsed.
            chevronImageView.animate().rotation(chevronRotation).setDuration(200).start()
        } else {
            chevronImageView.rotation = chevronRotation
        }
        // Changed after beginDelayedTransition, so the transition captures this visibility change.
        contentLayout.visibility = if (expanded) VISIBLE else GONE

        updateStateDescription()
    }

    fun isExpanded(): Boolean = isExpanded

    fun setTitle(text: CharSequence?) {
        titleTextView.text = text
        // The title text is reused as its content description, and the state description is
        // refreshed because it includes the title.
        titleTextView.contentDescription = text
        updateStateDescription()
    }

    fun setBody(text: CharSequence?) {
        bodyTextView.text = text
        // The body is not part of the state description, so nothing needs refreshing here.
        bodyTextView.contentDescription = text
    }

    private fun updateStateDescription() {
        val titleText = titleTextView.text?.toString() ?: ""
        val state = if (isExpanded) "expanded" else "collapsed"
        // For example, the title "Details" while expanded gives "Details, expanded". A null title
        // gives ", expanded".
        ViewCompat.setStateDescription(this, "$titleText, $state")
    }
}
