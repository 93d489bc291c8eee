/*
 * Holds a successful token result, which can be parcelled between Android components.
 */
package se.braveto.identityserver.haapi.android.sdk.models.oauth

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject
import java.time.Duration

@Parcelize
data class SuccessfulTokenResponse(
    val accessToken: String,
    val tokenType: String?,
    val scope: String?,
    val expiresIn: Duration,
    val refreshToken: String?,
    val idToken: String?
): TokenResponse, Parcelable {

    /**
     * The JSON carries only token type, scope, expiry and ID token, so the access and refresh
     * tokens never reach toString; null fields leave their keys out.
     */
    override fun toJsonObject(): JSONObject {
        return JSONObject()
            .put("tokenType", tokenType)
            .put("scope", scope)
            .put("expiresIn", expiresIn)
            .put("idToken", idToken)
    }

    override fun toString(): String = toJsonString()
}
