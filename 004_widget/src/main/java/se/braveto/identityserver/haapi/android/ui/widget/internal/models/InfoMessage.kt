package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import android.os.Parcelable
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StyleRes
import kotlinx.parcelize.Parcelize
import se.braveto.identityserver.haapi.android.ui.widget.models.InfoMessageModel
import se.braveto.identityserver.haapi.android.ui.widget.models.MessageStyleAttribute

/**
 * An immutable data class that holds information on the UI model of a particular message.
 *
 * @property text The text that will be shown to the end user.
 * @property messageStyleAttribute A reference to the theme attribute that holds the style of this message. Used
 * to resolve the proper values set on the consumer application.
 * @property icon The icon identifier.
 * @property iconBackground The color of the background of the icon.
 */
@Parcelize
data class InfoMessage(
    override val text: CharSequence?,
    override val messageStyleAttribute: MessageStyleAttribute,
    override val key: String? = null,
    override val reason: String? = null,
    @ColorInt override val tintIcon: Int? = null,
    @DrawableRes override val icon: Int? = null,
    @ColorInt override val iconBackground: Int? = null,
    @StyleRes override val textAppearanceRes: Int? = null
) : InfoMessageModel, Parcelable {

    /**
     * Renders the message as JSON rather than the default data class form, so logs show every
     * field including the nullable style overrides.
     */
    override fun toString(): String = toJsonString()
}
