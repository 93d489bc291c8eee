package se.braveto.identityserver.haapi.android.ui.widget.models

import android.os.Parcelable
import java.time.Duration
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable

/**
 * The outcome of a token request that ends the flow: the tokens, or the error the token endpoint
 * answered. Parcelable, so it can be handed back to the app in an Intent.
 */
interface OauthModel : Parcelable, JsonObjectable {

    /**
     * In the JSON, expiresIn is whole seconds: a 90-minute Duration gives 5400. JSONObject.put
     * with a null value removes the key, so absent optional fields are left out.
     */
    interface Token : OauthModel {
        val accessToken: String
        val tokenType: String?
        val scope: String?
        val expiresIn: Duration
        val refreshToken: String?
        val idToken: String?

        override fun toJsonObject(): JSONObject = JSONObject()
            .put("accessToken", accessToken)
            .put("tokenType", tokenType)
            .put("scope", scope)
            .put("expiresIn", expiresIn.seconds)
            .put("refreshToken", refreshToken)
            .put("idToken", idToken)
    }

    /**
     * Null errorDescription or errorUri values are left out of the JSON, as JSONObject.put drops
     * null values.
     */
    interface Error : OauthModel {
        val error: String
        val errorDescription: String?
        val errorUri: String?

        override fun toJsonObject(): JSONObject = JSONObject()
            .put("error", error)
            .put("errorDescription", errorDescription)
            .put("errorUri", errorUri)
    }
}
