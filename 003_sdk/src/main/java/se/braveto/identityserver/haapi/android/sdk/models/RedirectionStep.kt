/*
 * Holds a redirection step, whose redirectAction is the form to follow next, along with the
 * metadata, actions and properties passed in. Its JSON is the HaapiRepresentation base object with
 * redirectAction nested inside it.
 */
package se.braveto.identityserver.haapi.android.sdk.models

import kotlinx.parcelize.Parcelize
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action

/**
 * Represents a [RepresentationType.REDIRECTION_STEP]
 */
@Parcelize
data class RedirectionStep(
    val redirectAction: Action.Form,
    override val metadata: Metadata?,
    override val actions: List<Action>,
    override val properties: Properties?
) : HaapiRepresentation {
    /**
     * These body properties are not in the primary constructor, so Parcelize does not write them
     * and equals ignores them. Every instance still gets the same fixed values.
     */
    override val type: RepresentationType = RepresentationType.REDIRECTION_STEP
    override val links: List<Link> = emptyList()
    override val messages: List<UserMessage> = emptyList()

    override fun toJsonObject(): JSONObject {
        return super.toJsonObject().put(
            "redirectAction",
            redirectAction.toJsonObject()
        )
    }

    override fun toString(): String = toJsonString()
}
