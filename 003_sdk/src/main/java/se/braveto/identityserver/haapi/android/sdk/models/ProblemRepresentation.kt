package se.braveto.identityserver.haapi.android.sdk.models

import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.toJsonArray

/**
 * A representation of a basic problem as returned by the HAAPI JSON Representations specification. Can be used as a base implementation for
 * specific types of [ProblemRepresentation].
 */
interface ProblemRepresentation : HaapiResponse {
    /**
     * Type of [ProblemRepresentation].
     */
    val type: ProblemType

    /**
     * An error message that is related to some [Action][se.braveto.identityserver.haapi.android.sdk.models.actions.Action].
     * @see [UserMessage]
     */
    val title: Message?

    /**
     * A list of [UserMessages][UserMessage] that is related to some [Action][se.braveto.identityserver.haapi.android.sdk.models.actions.Action].
     * The list can be empty.
     * @see [UserMessage]
     */
    val messages: List<UserMessage>

    /**
     * Links forming a graph of some type of resources.
     * @see [Link]
     */
    val links: List<Link>

    override fun toJsonObject(): JSONObject {
        // A null title is passed to put, which org.json treats as removing the key; messages and
        // links are always written, as empty arrays when there are none.
        return super.toJsonObject()
            .put("type", type.discriminator)
            .put("title", title?.toJsonObject())
            .put("messages", messages.toJsonArray())
            .put("links", links.toJsonArray())
    }

    /**
     * Overridden only to restate the inherited behaviour, so the JSON text comes from the
     * toJsonObject override above.
     */
    override fun toJsonString(): String {
        return super.toJsonString()
    }
}
