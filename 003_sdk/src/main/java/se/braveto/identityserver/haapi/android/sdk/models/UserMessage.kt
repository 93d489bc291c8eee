/*
 * Holds one message text plus its class names, and can be passed as a Parcelable or turned into a
 * JSONObject.
 */
package se.braveto.identityserver.haapi.android.sdk.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable

@Parcelize
data class UserMessage(
    val text: Message,
    val classList: List<String>,
) : Parcelable, JsonObjectable {

    /**
     * The nested text is converted through its own toJsonObject, so the message's JSON shape is
     * decided by Message.
     */
    override fun toJsonObject(): JSONObject = JSONObject()
        .put("text", text.toJsonObject())
        .put("classList", classList)

    override fun toString(): String = toJsonString()
}
