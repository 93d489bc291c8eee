package se.braveto.identityserver.haapi.android.ui.widget.internal

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.Base64
import android.util.DisplayMetrics
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.Px
import androidx.annotation.StyleableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import se.braveto.identityserver.haapi.android.ui.widget.R

/** The drawable, or null when the resource cannot be found. */
internal fun getDrawableOrNull(context: Context, @DrawableRes drawableResId: Int): Drawable? =
    try {
        // Only a missing resource gives null; other exceptions still propagate.
        AppCompatResources.getDrawable(context, drawableResId)
    } catch (e: Resources.NotFoundException) {
        null
    }

/**
 * Decodes a `data:image/png;base64,…` URL, scaled from the default density to [densityDpi].
 * @throws IllegalArgumentException when this is no base64 data URL of an image.
 */
internal fun String.toBitmap(densityDpi: Int): Bitmap {
    // Only the data: prefix and the ;base64, marker are checked; the MIME type is not.
    require(startsWith("data:") && contains(";base64,")) { "Not a base64 data URL" }
    // Invalid base64 throws IllegalArgumentException, as the doc states.
    val bytes = Base64.decode(substringAfter(";base64,"), Base64.DEFAULT)
    val options = BitmapFactory.Options().apply {
        // The image is scaled by densityDpi / 160. At 480 dpi, a 100×100 px image decodes as
        // 300×300 px.
        inDensity = DisplayMetrics.DENSITY_DEFAULT
        inTargetDensity = densityDpi
        inScreenDensity = densityDpi
    }
    // decodeByteArray returns null when the bytes are no image it can decode.
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        ?: throw IllegalArgumentException("The data URL holds no image")
}

/**
 * Spaces the items vertically by the dimension that the theme gives to [dividerStyleAttr], an index of the
 * Theme.Haapi.Ui.Widget.BaseTheme styleable, or else by [defaultDividerHeight].
 */
internal fun RecyclerView.configureVerticalSeparation(@StyleableRes dividerStyleAttr: Int, @Px defaultDividerHeight: Int) {
    // Read from the theme only, since no AttributeSet is passed.
    val attributes = context.obtainStyledAttributes(R.styleable.Theme_Haapi_Ui_Widget_BaseTheme)
    val spacing = attributes.getDimensionPixelSize(dividerStyleAttr, defaultDividerHeight)
    attributes.recycle()
    addItemDecoration(object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Position 0 gets no top gap, so spacing appears only between items. A view with no
            // adapter position (-1) gets none either.
            if (parent.getChildAdapterPosition(view) > 0) {
                outRect.top = spacing
            }
        }
    })
}

/**
 * Both functions compile to the same JVM signature, so this one needs its own JVM name.
 */
@JvmName("configureVerticalSeparationOf")
internal fun configureVerticalSeparation(
    recyclerView: RecyclerView,
    @StyleableRes dividerStyleAttr: Int,
    @Px defaultDividerHeight: Int
) = recyclerView.configureVerticalSeparation(dividerStyleAttr, defaultDividerHeight)

/** The drawable named [name] (lower case, `-` read as `_`), or [default] when there is none. */
@DrawableRes
internal fun View.getImageResourceId(name: String, @DrawableRes default: Int): Int {
    // getIdentifier returns 0 when nothing matches. For example, "My-Icon" looks up drawable
    // my_icon.
    val id = resources.getIdentifier(name.lowercase().replace('-', '_'), "drawable", context.packageName)
    return if (id != 0) id else default
}

/**
 * Resolved through the tab's view, which supplies the resources and package name.
 */
@DrawableRes
internal fun TabLayout.Tab.getImageResourceId(name: String, @DrawableRes default: Int): Int =
    view.getImageResourceId(name, default)
