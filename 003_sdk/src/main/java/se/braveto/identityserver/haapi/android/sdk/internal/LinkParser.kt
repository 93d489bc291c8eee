/*
 * Builds a Link from a JSON object. The href and rel fields are required, and getString throws
 * JSONException when either is missing. Title and type are read through optional readers.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.models.Link

object LinkParser {

    fun parse(jsonObject: JSONObject): Link {
        return Link(
            jsonObject.getString("href"),
            jsonObject.getString("rel"),
            jsonObject.messageOpt("title"),
            jsonObject.stringOpt("type"),
        )
    }
}
