package se.braveto.identityserver.haapi.android.ui.widget.internal

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import se.braveto.identityserver.haapi.android.ui.widget.R

/**
 * View holder over a vertical [LinearLayout] ([inflatedView]) that its subclasses fill with their views.
 */
open class LinearLayoutViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Throws ClassCastException unless itemView is a LinearLayout; inflatedView gives one.
     */
    private val linearLayout = itemView as LinearLayout

    protected fun addView(view: View) = linearLayout.addView(view)

    protected fun setGravity(gravity: Int) {
        linearLayout.gravity = gravity
    }
}

/** The item view of a [LinearLayoutViewHolder], not yet attached to [parentView]. */
internal fun inflatedView(layoutInflater: LayoutInflater, parentView: ViewGroup): View =
    layoutInflater.inflate(R.layout.hui_linear_layout_view_holder, parentView, false)
