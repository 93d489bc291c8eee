package se.braveto.identityserver.haapi.android.sdk.models

import android.os.Parcelable
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.toJsonArray
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action

/**
 * A representation of a response from the Identity Server. A class that implements this interface is expected to map
 * all the available fields of a Representation.
 */
interface HaapiRepresentation : HaapiResponse, Parcelable {
    /**
     * The type of this representation.
     */
    val type: RepresentationType

    /**
     * The properties that form this Representation object.
     */
    val properties: Properties?

    /**
     * The list of [Action] that can be performed from this Representation.
     */
    val actions: List<Action>

    /**
     * The list of [Link] defined for this representation.
     */
    val links: List<Link>

    /**
     * A list of messages to be displayed to the user.
     */
    val messages: List<UserMessage>

    /**
     * Builds on the metadata object from HaapiResponse. With org.json, putting a null value
     * removes the key, so a null properties leaves no "properties" entry. Empty lists still
     * serialize as empty arrays.
     */
    override fun toJsonObject(): JSONObject = super.toJsonObject()
        .put("type", type.name)
        .put("properties", properties?.toJsonObject())
        .put("actions", actions.toJsonArray())
        .put("links", links.toJsonArray())
        .put("messages", messages.toJsonArray())

    /**
     * Keeps the inherited JSON string, which is built from the extended toJsonObject.
     */
    override fun toJsonString() = super.toJsonString()
}
