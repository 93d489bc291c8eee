package se.braveto.identityserver.haapi.android.sdk.internal

import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.models.UserMessage

/**
 * The parser for the [UserMessage] class
 */
internal object UserMessageParser {
    /**
     * Parses the JSONObject passed as parameter
     *
     * @param jsonObject [JSONObject] which might contain the needed information
     * @return [UserMessage] which holds the parsed information
     */
    fun parse(jsonObject: JSONObject): UserMessage {
        // The message comes from "text" and the classes from "classList".
        return UserMessage(
            text = jsonObject.message("text"),
            classList = jsonObject.listStrings("classList"),
        )
    }
}
