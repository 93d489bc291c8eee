package se.braveto.identityserver.haapi.android.sdk.internal

import java.time.Duration
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.models.oauth.ErrorTokenResponse
import se.braveto.identityserver.haapi.android.sdk.models.oauth.SuccessfulTokenResponse
import se.braveto.identityserver.haapi.android.sdk.models.oauth.TokenResponse

/**
 * The parser for the token response
 */
internal object TokensParser {
    /**
     * Parses the JSONObject passed as parameter
     *
     * @param jsonObject [JSONObject] which might contain the needed information
     * @return [TokenResponse] which holds the parsed information
     */
    fun parse(jsonObject: JSONObject): TokenResponse =
        if (jsonObject.has("error")) {
            // Any "error" key selects this branch; "error" is then required, and a missing
            // "error_description" becomes an empty string through optString.
            ErrorTokenResponse(
                error = jsonObject.getString("error"),
                errorDescription = jsonObject.optString("error_description"),
            )
        } else {
            // Only "access_token" is required; a missing "scope" becomes an empty string through
            // optString.
            SuccessfulTokenResponse(
                accessToken = jsonObject.getString("access_token"),
                tokenType = jsonObject.stringOpt("token_type"),
                scope = jsonObject.optString("scope"),
                expiresIn = Duration.ofSeconds(jsonObject.longFromNumberOrStringOpt("expires_in")),
                refreshToken = jsonObject.stringOpt("refresh_token"),
                idToken = jsonObject.stringOpt("id_token"),
            )
        }
}
