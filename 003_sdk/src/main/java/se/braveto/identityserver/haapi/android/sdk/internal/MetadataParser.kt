/*
 * Reads the optional "metadata" object from a response. It returns null when that object is
 * missing or has neither viewName nor templateArea; otherwise it returns a Metadata with whichever
 * values are present.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.models.Metadata

object MetadataParser {

    fun parse(jsonObject: JSONObject): Metadata? {
        return jsonObject.optJSONObject("metadata")
            ?.let { metadata ->
                val viewName: String? = metadata.stringOpt("viewName")
                val templateArea: String? = metadata.stringOpt("templateArea")

                when {
                    // Metadata takes templateArea first and viewName second.
                    viewName != null || templateArea != null -> Metadata(
                        templateArea,
                        viewName,
                    )
                    else -> null
                }
            }
    }
}
