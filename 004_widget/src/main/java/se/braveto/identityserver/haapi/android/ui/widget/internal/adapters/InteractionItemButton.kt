package se.braveto.identityserver.haapi.android.ui.widget.internal.adapters

import android.os.Parcelable
import androidx.annotation.DrawableRes
import kotlinx.parcelize.Parcelize
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.ui.widget.models.InteractionItemAction

/**
 * A button that triggers [action] when pushed: a form to submit, a selector to show, or a flow
 * event named by [actionName], which is also the item's key.
 */
@Parcelize
data class InteractionItemButton(
    val actionName: String,
    override val label: String,
    override val action: Parcelable,
    val buttonType: InteractionItemButtonType,
    @DrawableRes val imageResourceId: Int?
) : InteractionItemAction {

    /**
     * The key is the action name, so two buttons for the same action name count as the same item
     * when lists are compared.
     */
    override val key: String
        get() = actionName

    /**
     * The action is not written. A null imageResourceId leaves the "imageResourceId" key out,
     * since JSONObject.put drops null values.
     */
    override fun toJsonObject(): JSONObject = JSONObject()
        .put("key", key)
        .put("label", label)
        .put("buttonType", buttonType.name)
        .put("imageResourceId", imageResourceId)

    override fun toString() = toJsonString()
}
