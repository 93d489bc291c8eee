/*
 * Describes a parcelable info message: text, style, key, reason and optional Android color,
 * drawable and text-appearance resource ids. By default it serializes these into a JSONObject,
 * with the style stored by enum name. A null put removes that key, so absent fields are left out.
 */
package se.braveto.identityserver.haapi.android.ui.widget.models

import android.os.Parcelable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StyleRes
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable

interface InfoMessageModel : Parcelable, JsonObjectable {

    val text: CharSequence?
    val messageStyleAttribute: MessageStyleAttribute

    val key: String?

    val reason: String?

    @get:ColorRes
    val tintIcon: Int?

    @get:DrawableRes
    val icon: Int?

    @get:DrawableRes
    val iconBackground: Int?

    @get:StyleRes
    val textAppearanceRes: Int?

    override fun toJsonObject(): JSONObject = JSONObject()
        .put("text", text)
        .put("messageStyleAttribute", messageStyleAttribute.name)
        .put("key", key)
        .put("reason", reason)
        .put("tintIcon", tintIcon)
        .put("icon", icon)
        .put("iconBackground", iconBackground)
        .put("textAppearanceRes", textAppearanceRes)
}
