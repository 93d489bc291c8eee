package se.braveto.identityserver.haapi.android.sdk.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable

/**
 * Defines information attached to the step.
 *
 * @property templateArea the template area, or `null`.
 * @property viewName the view name, or `null`.
 */
@Parcelize
data class Metadata(
    val templateArea: String?,
    val viewName: String?
) : Parcelable, JsonObjectable {

    override fun toString(): String {
        return toJsonString()
    }

    /**
     * Either field that is null is omitted from the JSON, because JSONObject.put with a null value
     * removes the name rather than writing a null.
     */
    override fun toJsonObject(): JSONObject {
        return JSONObject()
            .put("templateArea", templateArea)
            .put("viewName", viewName)
    }
}
