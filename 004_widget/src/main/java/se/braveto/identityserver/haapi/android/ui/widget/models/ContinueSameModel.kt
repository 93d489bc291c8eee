package se.braveto.identityserver.haapi.android.ui.widget.models

import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.toJsonArray

/**
 * A contract representing an Interaction with a endpoint that returns no links
 * or UI elements representations.
 * The result of a successful action to a "continue" type endpoint is the optional [formModel] and
 * the [messageItems].
 * The same screen is shown to the user after user submits the form.
 */
interface ContinueSameModel : UIModel.Interaction {

    /**
     * Messages shown with the form; serialized as an array, so an empty list yields an empty array
     * rather than an absent key.
     */
    val messageItems: List<InfoMessageModel>

    /**
     * When [FormModel.submitAction] is triggered from [formModel], one or more of:
     *
     * - [Problem]
     * - [InfoMessageRepresentation]
     * - [InteractionItem]
     * are produced and re-used for the next user interaction.
     * Since no link is returned, user is presented the same [ContinueSameModel]
     */
    val formModel: FormModel?

    override fun toJsonObject(): JSONObject = super.toJsonObject().put("messageItems", messageItems.toJsonArray())
        .put("formModel", formModel?.toJsonObject())
}
