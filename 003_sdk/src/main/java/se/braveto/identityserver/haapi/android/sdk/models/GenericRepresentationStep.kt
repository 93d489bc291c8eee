package se.braveto.identityserver.haapi.android.sdk.models

import kotlinx.parcelize.Parcelize
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action

/**
 * A generic [HaapiRepresentation] that can be used to provide support for new IDC representations not natively supported
 * by this version of the SDK.
 *
 * This class simply provides access to all the available fields returned by the IDC on a new representation so that the
 * client of the SDK can access fields that are specific to new representations.
 */
@Parcelize
data class GenericRepresentationStep internal constructor(
    override val type: RepresentationType,
    override val metadata: Metadata?,
    override val properties: Properties?,
    override val actions: List<Action>,
    override val links: List<Link>,
    override val messages: List<UserMessage>
) : HaapiRepresentation {
    /**
     * Replaces the data-class toString with the JSON form. Any extra fields a new representation
     * brings remain visible through properties, not through new members.
     */
    override fun toString() = toJsonString()
}
