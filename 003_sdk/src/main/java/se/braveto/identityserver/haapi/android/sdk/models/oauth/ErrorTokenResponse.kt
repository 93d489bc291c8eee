/*
 * Serializes an OAuth error token response into a JSON object whose keys match the property names,
 * and toString returns that JSON text.
 */
package se.braveto.identityserver.haapi.android.sdk.models.oauth

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

@Parcelize
data class ErrorTokenResponse(
    val error: String,
    val errorDescription: String
): TokenResponse, Parcelable {
    override fun toJsonObject(): JSONObject {
        return JSONObject()
            .put("error", error)
            .put("errorDescription", errorDescription)
    }

    override fun toString(): String = toJsonString()
}
