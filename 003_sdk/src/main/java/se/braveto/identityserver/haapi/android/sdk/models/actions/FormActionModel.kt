package se.braveto.identityserver.haapi.android.sdk.models.actions

import kotlinx.parcelize.Parcelize
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.toJsonArray
import se.braveto.identityserver.haapi.android.sdk.models.Message

/**
 * Data class representing a HAAPI Form action
 *
 * HAAPI Form
 * ```json
 * {
 *  "actionTitle": "Please enter your credentials",
 *  "continueActions":[],
 *  "errorActions":[],
 *  "type":"form",
 *  "fields": [
 *    {
 *      "defaultValue": "",
 *      "emptyValueAllowed": true,
 *      "label": "Username",
 *      "name": "username",
 *      "type": "text"
 *    },
 *    {
 *      "label": "Password",
 *      "name": "password",
 *      "type": "password"
 *    }
 *  ],
 *  "method": "POST",
 *  "href": "/users/authn"
 * }
 * ```
 */
@Parcelize
data class FormActionModel(
    val actionTitle: Message?,
    val continueActions: List<Action>,
    val errorActions: List<Action>,
    val fields: List<FormField>,
    val type: String,
    val method: String,
    val href: String
) : RepresentationActionModel {

    /**
     * Keys mirror the HAAPI form shown above; actionTitle is put as null when absent, which
     * JSONObject treats as removing the key, so the output then has no "actionTitle".
     */
    override fun toJsonObject(): JSONObject = JSONObject()
        .put("actionTitle", actionTitle?.toJsonObject())
        .put("continueActions", continueActions.toJsonArray())
        .put("errorActions", errorActions.toJsonArray())
        .put("fields", fields.toJsonArray())
        .put("type", type)
        .put("method", method)
        .put("href", href)

    /**
     * toString renders the JSON form, so logging a form shows its fields, method and href.
     */
    override fun toString() = toJsonString()

}
