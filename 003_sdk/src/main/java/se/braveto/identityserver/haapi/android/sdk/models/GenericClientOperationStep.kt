package se.braveto.identityserver.haapi.android.sdk.models

import kotlinx.parcelize.Parcelize
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel

/**
 * A step representing a client operation. This step does not define the type of client operation to perform. Use the
 * information provided by the [ClientOperationActionModel] to perform the client operation.
 */
@Parcelize
data class GenericClientOperationStep internal constructor(
    override val actionModel: ClientOperationActionModel.Generic,
    override val metadata: Metadata?,
    override val type: RepresentationType,
    override val actions: List<Action>,
    override val links: List<Link>,
    override val messages: List<UserMessage>,
    override val properties: Properties?
) : HaapiRepresentation, ClientOperationStep {
    /**
     * Names HaapiRepresentation explicitly so both interfaces' fields are written before
     * actionModel is added on top of them.
     */
    override fun toJsonObject(): JSONObject = super<HaapiRepresentation>.toJsonObject()
        .put("actionModel", actionModel.toJsonObject())

    /**
     * Delegates to HaapiRepresentation, so the JSON text includes actionModel through the
     * overridden toJsonObject.
     */
    override fun toJsonString() = super<HaapiRepresentation>.toJsonString()
    /**
     * Replaces the data-class toString so that logging shows the same JSON as toJsonString.
     */
    override fun toString() = toJsonString()
}
