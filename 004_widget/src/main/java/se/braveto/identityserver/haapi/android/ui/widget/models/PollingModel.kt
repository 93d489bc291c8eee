/*
 * Describes a polling interaction screen: its messages, links, a main action, an optional cancel
 * action, the interval for automatic polls and optional limits on the total wait. Its JSON extends
 * the base interaction JSON with all of these, writing the message and link lists as arrays.
 */
package se.braveto.identityserver.haapi.android.ui.widget.models

import java.time.Duration
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.toJsonArray

interface PollingModel : UIModel.Interaction {
    val messageItems: List<InfoMessageModel>
    val linkItems: List<LinkItemModel>
    /**
     * Always present, so its nested JSON is always written, unlike cancelAction.
     */
    val mainAction: InteractionItemAction
    /**
     * When null, the cancelAction key is absent from the JSON.
     */
    val cancelAction: InteractionItemAction?
    val autoPollingDuration: Duration
    val status: String
    /**
     * Both wait values are nullable, and either one is left out of the JSON when it is null.
     */
    val maxWaitTime: Duration?
    val maxWaitRemainingTime: Duration?

    override fun toJsonObject(): JSONObject =
        super.toJsonObject()
            .put("messageItems", toJsonArray(messageItems))
            .put("mainAction", mainAction.toJsonObject())
            .put("cancelAction", cancelAction?.toJsonObject())
            .put("autoPollingDuration", autoPollingDuration)
            .put("status", status)
            .put("linkItems", toJsonArray(linkItems))
            .put("maxWaitTime", maxWaitTime)
            .put("maxWaitRemainingTime", maxWaitRemainingTime)
}
