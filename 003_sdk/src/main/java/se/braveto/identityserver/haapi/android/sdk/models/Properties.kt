/*
 * Sealed parcelable hierarchy for the properties part of a response, where every variant keeps the
 * raw JSON string it came from next to any parsed fields. Serialization is layered: the base
 * toJsonObject writes only rawJsonString, and OAuthAuthorizationResponse and Polling call super
 * and then add their own fields. These two variants also replace the data-class toString with that
 * JSON text.
 */
package se.braveto.identityserver.haapi.android.sdk.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable

sealed class Properties : Parcelable, JsonObjectable {

    abstract val rawJsonString: String

    override fun toJsonObject(): JSONObject {
        return JSONObject()
            .put("rawJsonString", rawJsonString)
    }

    /**
     * Forwards explicitly to JsonObjectable's default toJsonString.
     */
    override fun toJsonString(): String {
        return super<JsonObjectable>.toJsonString()
    }

    @Parcelize
    data class GenericProperties(override val rawJsonString: String) : Properties()

    /**
     * This media type defines attributes to represent the result of the OAuth flow, containing the authorization
     * code, ID token, and state.
     */
    @Parcelize
    data class OAuthAuthorizationResponse(
        val scope: String?,
        val state: String?,
        val code: String,
        val idToken: String?,
        override val rawJsonString: String
    ) : Properties() {
        /**
         * org.json's put removes the key when given null, so a missing scope, state or idToken is
         * left out of the output.
         */
        override fun toJsonObject(): JSONObject {
            return super.toJsonObject()
                .put("scope", scope)
                .put("state", state)
                .put("code", code)
                .put("idToken", idToken)
        }

        override fun toString(): String = toJsonString()
    }

    @Parcelize
    data class Polling(
        val recipientOfCommunication: String?,
        val status: PollingStatus,
        override val rawJsonString: String
    ) : Properties() {
        /**
         * Status is written as the enum constant's name.
         */
        override fun toJsonObject(): JSONObject {
            return super.toJsonObject()
                .put("recipientOfCommunication", recipientOfCommunication)
                .put("status", status.name)
        }

        override fun toString(): String = toJsonString()
    }
}
