/*
 * Represents a problem response that lists the rejected input fields and converts it to JSON. The
 * JSON starts from the problem fields built by the inherited serializer, then adds a list of
 * per-field entries, each written by InvalidField, and an optional error description.
 */
package se.braveto.identityserver.haapi.android.sdk.models

import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable
import se.braveto.identityserver.haapi.android.sdk.internal.toJsonArray

/**
 * The InvalidInputProblem is used as a response to a
 * [se.braveto.identityserver.haapi.android.sdk.models.actions.Action]
 * when JSON or MIME request body of the Action was malformed.
 */
data class InvalidInputProblem(val invalidFields : List<InvalidField>,
                               val errorDescription: String?,
                               override val metadata: Metadata?,
                               override val title: Message?,
                               override val messages: List<UserMessage>,
                               override val links: List<Link>) : ProblemRepresentation {
    override fun toJsonObject(): JSONObject {
        val json = super.toJsonObject()
        // Each InvalidField implements JsonObjectable, so it supplies its own object for this
        // list.
        json.put("invalidFields", toJsonArray(invalidFields))
        // With Android's JSONObject, putting a null removes the key, so a null errorDescription
        // leaves it out of the output.
        json.put("errorDescription", errorDescription)
        return json
    }
    /**
     * Because this is declared in the body, it is the same for every instance and is left out of
     * equals, hashCode and copy.
     */
    override val type: ProblemType = ProblemType.InvalidInputProblem

    data class InvalidField(val name: String,
                            val reason: String?,
                            val detail: Message) : JsonObjectable {
        override fun toJsonObject(): JSONObject {
            val json = JSONObject()
            json.put("name", name)
            // A null reason leaves the key out, but detail is never null, so it is always written
            // as a nested object.
            json.put("reason", reason)
            json.put("detail", detail.toJsonObject())
            return json
        }

        override fun toString(): String {
            return toJsonString()
        }
    }

    override fun toString(): String {
        return toJsonString()
    }

    override fun toJsonString(): String {
        return super.toJsonString()
    }
}
