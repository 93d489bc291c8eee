package se.braveto.identityserver.haapi.android.ui.widget.internal

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference
import se.braveto.identityserver.haapi.android.ui.widget.R
import se.braveto.identityserver.haapi.android.ui.widget.components.Button
import se.braveto.identityserver.haapi.android.ui.widget.components.ViewLoadable

/**
 * A link row: its text as a button, and its image (such as a QR code) once one is set.
 */
internal class LinkViewHolder private constructor(itemView: View) : RecyclerView.ViewHolder(itemView), ViewLoadable {

    val imageView: ImageView = itemView.findViewById(R.id.hui_link_view_holder_image_view)
    private val button: Button = itemView.findViewById(R.id.hui_link_view_holder_button)

    override val isLoading: Boolean
        get() = button.isLoading

    override fun startLoading() = button.startLoading()

    override fun stopLoading() = button.stopLoading()

    /**
     * The image of a previous item is cleared; the adapter sets the new one when it is decoded.
     */
    fun bind(text: CharSequence?, clickHandler: (WeakReference<ViewLoadable>) -> Unit) {
        button.text = text
        // An empty text hides the button. The image, once set, stays clickable.
        button.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        // A recycled holder would otherwise show the previous item's image until the new one is
        // decoded.
        imageView.setImageDrawable(null)
        imageView.visibility = View.GONE
        // The handler gets the holder only through a WeakReference, and both views share one
        // listener.
        val onClickListener = View.OnClickListener { clickHandler(WeakReference(this)) }
        button.setOnClickListener(onClickListener)
        imageView.setOnClickListener(onClickListener)
    }

    fun setImageBitmap(bitmap: Bitmap) {
        imageView.setImageBitmap(bitmap)
        imageView.visibility = View.VISIBLE
    }

    companion object {
        /**
         * Not attached here; RecyclerView adds the item view itself.
         */
        fun from(parentView: ViewGroup): LinkViewHolder = LinkViewHolder(
            LayoutInflater.from(parentView.context).inflate(R.layout.hui_link_view_holder, parentView, false)
        )
    }
}
