/*
 * Describes a selection screen with an optional title, messages, selectable items and links. Its
 * JSON adds these to the base interaction fields and writes each list as an array.
 */
package se.braveto.identityserver.haapi.android.ui.widget.models

import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.toJsonArray

interface SelectorModel : UIModel.Interaction {
    /**
     * A null title leaves the title key absent from the JSON.
     */
    val title: String?
    val messageItems: List<InfoMessageModel>
    val selectorItems: List<SelectorItem>
    val linkItems: List<LinkItemModel>

    override fun toJsonObject(): JSONObject =
        super.toJsonObject()
            .put("title", title)
            .put("messageItems", toJsonArray(messageItems))
            .put("selectorItems", toJsonArray(selectorItems))
            .put("linkItems", toJsonArray(linkItems))
}
