package se.braveto.identityserver.haapi.android.ui.widget.models

import android.os.Parcelable
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable

/**
 * This the model that will be used within the templates as selector items
 */
interface SelectorItem : Parcelable, JsonObjectable {
    /**
     * Base selector entry; the JSON holds only the title, and subtypes append their own fields.
     */
    val title: String

    override fun toJsonObject(): JSONObject =
        JSONObject().put("title", title)
}
