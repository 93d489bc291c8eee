package se.braveto.identityserver.haapi.android.sdk.models.actions

import kotlinx.parcelize.Parcelize
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.toJsonArray

/**
 * Data class representing a HAAPI Selector action
 *
 * HAAPI Selector Data
 * ```json
 * {
 *   "options": [
 *     {
 *       "actionTitle": "Password",
 *       "actionId": "password-option-selected",
 *       "type": "selector.option",
 *       "optionId": "INSTANCE_UUID||com.your.authenticator||Login"
 *     },
 *     {
 *       "actionTitle": "Fido",
 *       "actionId": "fido-option-selected",
 *       "type": "selector.option",
 *       "optionId": "FIDO||com.your.authenticator||fido1"
 *     }
 *   ]
 * }
 * ```
 */
@Parcelize
data class SelectorActionModel(val options: List<Action>) : RepresentationActionModel {

    /**
     * Each option is an Action serialized through toJsonArray; an empty list yields an empty
     * "options" array rather than omitting the key.
     */
    override fun toJsonObject(): JSONObject = JSONObject().put("options", options.toJsonArray())

    /**
     * toString returns the JSON text rather than the data class default.
     */
    override fun toString() = toJsonString()

}
