/*
 * Parcelable response telling the client to stay on its current step. Only metadata, messages and
 * properties vary. The type is fixed to CONTINUE_SAME_STEP and the actions and links are always
 * empty, and toString returns the JSON string.
 */
package se.braveto.identityserver.haapi.android.sdk.models

import kotlinx.parcelize.Parcelize
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action

@Parcelize
data class ContinueSameStep(
    override val metadata: Metadata?,
    override val messages: List<UserMessage>,
    override val properties: Properties?
): HaapiRepresentation {

    override val type: RepresentationType
        get() = RepresentationType.CONTINUE_SAME_STEP

    override val actions: List<Action>
        get() = emptyList()
    override val links: List<Link>
        get() = emptyList()

    override fun toString(): String {
        return toJsonString()
    }
}
