package se.braveto.identityserver.haapi.android.sdk.models.actions

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable
import se.braveto.identityserver.haapi.android.sdk.internal.decodeBase64Url

/**
 * Data object for a Credential returned from the authenticator in response to an authentication action
 * Contains the credential info the authentication action was interacting with
 *
 * @property[type] the credential type
 * @property[idByteArray] the credential id
 */
@Parcelize
data class Credential internal constructor(val type: String, val idByteArray: ByteArray) : Parcelable, JsonObjectable {
    /**
     * The id arrives as a base64url string under the key "id" and is stored decoded, so parse and
     * toJsonObject use different keys and formats; output of toJsonObject cannot be fed back into
     * parse.
     */
    companion object {
        internal fun parse(jsonObject: JSONObject): Credential = Credential(
            type = jsonObject.getString("type"),
            idByteArray = jsonObject.getString("id").decodeBase64Url()
        )
    }

    /**
     * The byte array is put as-is under "idByteArray", not re-encoded to base64url.
     */
    override fun toJsonObject(): JSONObject = JSONObject()
        .put("type", type)
        .put("idByteArray", idByteArray)

    override fun toString() = toJsonString()
}
