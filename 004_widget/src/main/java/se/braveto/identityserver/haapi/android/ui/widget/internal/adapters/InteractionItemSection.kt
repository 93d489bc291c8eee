/*
 * A parcelable section entry with only a key and a label; its JSON form and its string form are
 * built from those two fields.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.adapters

import kotlinx.parcelize.Parcelize
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.ui.widget.models.InteractionItem

@Parcelize
data class InteractionItemSection(
    override val key: String,
    override val label: String
) : InteractionItem {
    override fun toJsonObject(): JSONObject = JSONObject().put("key", key).put("label", label)
    override fun toString() = toJsonString()
}
