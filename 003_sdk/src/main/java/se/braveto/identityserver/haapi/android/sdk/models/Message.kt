package se.braveto.identityserver.haapi.android.sdk.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable

/**
 * A message with an optional key.
 *
 * @property key the key of the message, or `null`.
 * @property literal the literal message
 */
@Parcelize
data class Message(
    val key: String?,
    val literal: String
) : Parcelable, JsonObjectable {

    override fun toString(): String {
        return toJsonString()
    }

    /**
     * A null key is left out of the object, because JSONObject.put with a null value removes the
     * name instead of storing it.
     */
    override fun toJsonObject(): JSONObject {
        return JSONObject()
            .put("key", key)
            .put("literal", literal)
    }
}
