package se.braveto.identityserver.haapi.android.sdk.models.actions

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable

/**
 * An optional [Attachment] that can be part of a [ClientOperationAction].
 *
 * @property name The [Attachment] name
 */
@Parcelize
data class Attachment(
    val name: String
) : Parcelable, JsonObjectable {

    /**
     * Converts this model into a [JSONObject].
     *
     * @return [JSONObject] representing this model.
     */
    override fun toJsonObject(): JSONObject = JSONObject()
        .put("name", name)

    /**
     * Converts this model into a [String].
     */
    override fun toString(): String = toJsonString()
}
