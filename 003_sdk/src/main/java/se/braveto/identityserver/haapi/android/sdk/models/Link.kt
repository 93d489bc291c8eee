/*
 * Holds a link and can be parcelled between Android components. Its JSON string form is also what
 * toString returns.
 */
package se.braveto.identityserver.haapi.android.sdk.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable

@Parcelize
data class Link (val href: String, val rel: String, val title: Message?, val type: String?): Parcelable, JsonObjectable {
    override fun toJsonObject(): JSONObject {
        val json = JSONObject()
        json.put("href", href)
        json.put("rel", rel)
        // A null title or type removes that key instead of writing a JSON null.
        json.put("title", title?.toJsonObject())
        json.put("type", type)
        return json
    }

    override fun toString() : String {
        return toJsonString()
    }

    override fun toJsonString() : String {
        return super.toJsonString()
    }
}
