/*
 * Interaction model carrying a code, which is added under the key "code" to the JSON inherited
 * from the parent interaction.
 */
package se.braveto.identityserver.haapi.android.ui.widget.models

import org.json.JSONObject

interface AuthorizationRequestModel : UIModel.Interaction {

    val code: String

    override fun toJsonObject(): JSONObject = super.toJsonObject().put("code", code)
}
