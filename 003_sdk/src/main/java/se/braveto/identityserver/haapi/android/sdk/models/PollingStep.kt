/*
 * Models a polling step as a parcelable HAAPI representation whose type is always POLLING_STEP.
 * Its JSON adds the main action and the optional cancel action to the inherited representation
 * fields, and toString returns that JSON text.
 */
package se.braveto.identityserver.haapi.android.sdk.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action

@Parcelize
data class PollingStep(
    val mainAction: Action.Form,
    val cancelAction: Action.Form?,
    override val metadata: Metadata?,
    override val actions: List<Action>,
    override val messages: List<UserMessage>,
    override val links: List<Link>,
    override val properties: Properties.Polling
) : HaapiRepresentation, Parcelable {

    override val type: RepresentationType
        get() = RepresentationType.POLLING_STEP

    override fun toJsonObject(): JSONObject {
        // Starts from the inherited representation JSON, then adds the two form actions; when
        // cancelAction is null, org.json drops the key rather than writing a null.
        return super.toJsonObject()
            .put("mainAction", mainAction.toJsonObject())
            .put("cancelAction", cancelAction?.toJsonObject())
    }

    override fun toString(): String {
        return toJsonString()
    }
}
