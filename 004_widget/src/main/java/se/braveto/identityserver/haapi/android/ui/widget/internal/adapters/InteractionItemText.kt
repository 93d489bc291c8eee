/*
 * A parcelable text input item holding its value, an error and a placeholder, plus an optional
 * style resource and autofill hint; value, error and isRequired are mutable, so the item can be
 * updated in place.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.adapters

import androidx.annotation.StyleRes
import kotlinx.parcelize.Parcelize
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.ui.widget.models.InteractionError
import se.braveto.identityserver.haapi.android.ui.widget.models.InteractionItem
import se.braveto.identityserver.haapi.android.ui.widget.models.InteractionValue

@Parcelize
data class InteractionItemText(
    override val key: String,
    override val label: String,
    override var value: String,
    override var error: CharSequence?,
    val placeholder: CharSequence?,
    @StyleRes val textInputAppearance: Int?,
    val autoFillHint: String? = null,
    override var isRequired: Boolean = true
) : InteractionItem, InteractionValue, InteractionError {

    /**
     * The entered value is left out of the JSON, and putOpt writes the autofill hint only when it
     * is non-null.
     */
    override fun toJsonObject(): JSONObject = JSONObject()
        .put("key", key)
        .put("label", label)
        .put("error", error)
        .put("placeholder", placeholder)
        .put("textInputAppearance", textInputAppearance)
        .putOpt("autoFillHint", autoFillHint)
        .put("isRequired", isRequired)

    override fun toString() = toJsonString()
}
