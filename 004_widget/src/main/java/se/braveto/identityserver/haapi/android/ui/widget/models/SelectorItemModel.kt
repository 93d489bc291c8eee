package se.braveto.identityserver.haapi.android.ui.widget.models

import android.os.Parcelable
import org.json.JSONObject

/**
 * This the model that will be used within the templates as selector items
 */
interface SelectorItemModel : SelectorItem {
    /**
     * Redeclared here so the subtype's JSON extends the title-only object built by SelectorItem.
     */
    override val title: String

    val type: String?
    val icon: String?
    val action: Parcelable
    /**
     * Always written to the JSON, unlike the nullable type and icon, which drop out when null.
     */
    val shouldKeepFocus: Boolean

    override fun toJsonObject(): JSONObject =
        super.toJsonObject()
            .put("type", type)
            .put("icon", icon)
            .put("shouldKeepFocus", shouldKeepFocus)
}
