/*
 * A parcelable static text item with a key and a label and no value; its JSON form holds only
 * those two fields.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.adapters

import kotlinx.parcelize.Parcelize
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.ui.widget.models.InteractionItem

@Parcelize
data class InteractionItemTextContent(
    override val key: String,
    override val label: String
) : InteractionItem {

    override fun toJsonObject(): JSONObject = JSONObject()
        .put("key", key)
        .put("label", label)

    override fun toString() = toJsonString()
}
