package se.braveto.identityserver.haapi.android.sdk.models

import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import kotlinx.parcelize.Parcelize

/**
 * The actions represented in this object gives actions whose submission does not cause an
 * error, such as filling up the first page in a multi-page form or choosing an action from a list
 * of 1 or more options.
 */
@Parcelize
data class InteractiveFormStep(override val type: RepresentationType,
                               override val metadata: Metadata?,
                               override val actions: List<Action.Form>,
                               override val messages: List<UserMessage>,
                               override val links: List<Link>,
                               override val properties: Properties?)
    : HaapiRepresentation {
    /**
     * Replaces the generated data-class text, so logging or printing a step shows its JSON form.
     */
    override fun toString() : String {
        return toJsonString()
    }

    /**
     * Adds no fields of its own; the JSON is whatever the shared representation builds from these
     * properties.
     */
    override fun toJsonObject(): JSONObject {
        return super.toJsonObject()
    }

    override fun toJsonString(): String {
        return super.toJsonString()
    }
}
