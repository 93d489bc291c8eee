/*
 * A parcelable select item whose options are pairs, where value holds the second element of the
 * selected option; the JSON form records options, selection and isRequired but not value.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.adapters

import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import kotlin.Pair
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.ui.widget.models.InteractionItem
import se.braveto.identityserver.haapi.android.ui.widget.models.InteractionValue

/**
 * Options must not be empty, and a set selectedPosition must be a valid index, or building the
 * item throws when value is first set.
 */
@Parcelize
data class InteractionItemSelect(
    override val key: String,
    override val label: String,
    val options: List<Pair<String, String>>,
    var selectedPosition: Int?,
    override var isRequired: Boolean = true
) : InteractionItem, InteractionValue {

    // Starts as the value of the selected option, or of the first one when nothing is selected
    @IgnoredOnParcel
    override var value: String = options[selectedPosition ?: 0].second

    /**
     * Since value is ignored on parcel, an unparcelled copy resets it from selectedPosition,
     * losing any later change.
     */
    override fun toJsonObject(): JSONObject = JSONObject()
        .put("key", key)
        .put("label", label)
        .put("options", options)
        .put("selectedPosition", selectedPosition)
        .put("isRequired", isRequired)

    override fun toString() = toJsonString()
}
