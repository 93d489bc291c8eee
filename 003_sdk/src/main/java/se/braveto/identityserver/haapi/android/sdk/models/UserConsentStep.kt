/*
 * Models a user-consent step as a parcelable HAAPI representation carrying metadata, actions,
 * messages, links and properties, with its representation type fixed to USER_CONSENT_STEP.
 */
package se.braveto.identityserver.haapi.android.sdk.models

import kotlinx.parcelize.Parcelize
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action

@Parcelize
data class UserConsentStep(
    override val metadata: Metadata?,
    override val actions: List<Action>,
    override val messages: List<UserMessage>,
    override val links: List<Link>,
    override val properties: Properties?
) : HaapiRepresentation {

    /**
     * Declared in the body rather than the constructor, so Parcelize does not write it to the
     * parcel; it is set again whenever an instance is created.
     */
    override val type = RepresentationType.USER_CONSENT_STEP

    override fun toString(): String = toJsonString()
}
