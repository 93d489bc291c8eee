/*
 * Models a client-operation step whose action model is an Encap auto-activation. It exposes that
 * model's launch URI, continue actions and error actions as properties. It is parcelable, and it
 * serialises to JSON by adding the action model to the base representation's JSON.
 */
package se.braveto.identityserver.haapi.android.sdk.models

import android.net.Uri
import android.os.Parcelable
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel

@Parcelize
data class EncapClientOperationStep(
    override val actionModel: ClientOperationActionModel.EncapAutoActivation,
    override val metadata: Metadata?,
    override val type: RepresentationType,
    override val actions: List<Action>,
    override val properties: Properties?
) : HaapiRepresentation, ClientOperationStep, Parcelable {
    /**
     * Links and messages are always empty lists. Because they are kept out of the parcel, they
     * come back as empty lists after unparceling.
     */
    @IgnoredOnParcel
    override val links: List<Link> = emptyList()

    @IgnoredOnParcel
    override val messages: List<UserMessage> = emptyList()

    val uriToLaunch: Uri
        get() = actionModel.uriToLaunch
    val continueActions: List<Action>
        get() = actionModel.continueActions
    val errorActions: List<Action>
        get() = actionModel.errorActions

    /**
     * The qualified super call selects the HaapiRepresentation implementation, and the action
     * model's own JSON is then added under the "actionModel" key.
     */
    override fun toJsonObject(): JSONObject = super<HaapiRepresentation>.toJsonObject().also {
        it.put("actionModel", actionModel.toJsonObject())
    }

    override fun toString(): String = toJsonString()
    override fun toJsonString(): String = super<HaapiRepresentation>.toJsonString()
}
