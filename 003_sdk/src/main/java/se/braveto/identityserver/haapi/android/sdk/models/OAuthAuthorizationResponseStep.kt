package se.braveto.identityserver.haapi.android.sdk.models

import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action

/**
 * Describes the OAuth authorization response returned from the server.
 *
 * @property type defines this representation as an [RepresentationType.OAUTH_AUTHORIZATION_RESPONSE]
 * @property links property is a list of different locations.
 * @property properties includes the OAuth property object
 */
@Parcelize
data class OAuthAuthorizationResponseStep internal constructor(
    override val metadata: Metadata?,
    override val messages: List<UserMessage>,
    override val links: List<Link>,
    override val properties: Properties.OAuthAuthorizationResponse
) : HaapiRepresentation {

    /**
     * The type is constant for this class, so it is not parceled. The initializer sets it again
     * when the object is restored.
     */
    @IgnoredOnParcel
    override val type: RepresentationType = RepresentationType.OAUTH_AUTHORIZATION_RESPONSE

    /**
     * This step never carries actions. The list is always empty and is excluded from the parcel.
     */
    @IgnoredOnParcel
    override val actions: List<Action> = emptyList()

    override fun toString(): String {
        return toJsonString()
    }

    /**
     * Uses the interface's serialization unchanged.
     */
    override fun toJsonObject(): JSONObject {
        return super.toJsonObject()
    }
}
