/*
 * Extends the base problem with message items, link items and an optional handleable type, and
 * adds them to the base problem JSON.
 */
package se.braveto.identityserver.haapi.android.ui.widget.models

import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.toJsonArray

interface ProblemModel : UIModel.Problem {
    val messageItems: List<InfoMessageModel>
    val linkItems: List<LinkItemModel>
    /**
     * Written to JSON by its enum name, and a null type leaves the key out.
     */
    val type: HandleableProblemType?

    override fun toJsonObject(): JSONObject =
        super.toJsonObject()
            .put("messageItems", toJsonArray(messageItems))
            .put("linkItems", toJsonArray(linkItems))
            .put("type", type?.name)
}
