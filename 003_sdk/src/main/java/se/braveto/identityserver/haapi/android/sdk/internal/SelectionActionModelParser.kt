package se.braveto.identityserver.haapi.android.sdk.internal

import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.models.actions.SelectorActionModel

internal object SelectionActionModelParser {
    /**
     * Parses the JSONObject passed as parameter
     *
     * @param jsonObject [JSONObject] which might contain the needed information
     * @return [SelectorActionModel] which holds the parsed information
     */
    fun parse(jsonObject: JSONObject): SelectorActionModel {
        // Wraps parsing under the label "SelectionActionModel" so failures can be reported against
        // this model.
        return parsing("SelectionActionModel") {
            // Every entry of "options" is parsed as an action, in the order given.
            SelectorActionModel(jsonObject.list("options", ActionParser::parse))
        }
    }
}
