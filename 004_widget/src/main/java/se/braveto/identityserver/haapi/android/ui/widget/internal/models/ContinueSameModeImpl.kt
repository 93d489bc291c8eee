/*
 * Holds the content for continuing in the same mode as a parcelable value: template area, view
 * name, info messages and an optional form. JSON conversion uses the default bodies in
 * ContinueSameModel, and toString returns that JSON text.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.ui.widget.models.ContinueSameModel
import se.braveto.identityserver.haapi.android.ui.widget.models.FormModel
import se.braveto.identityserver.haapi.android.ui.widget.models.InfoMessageModel

@Parcelize
internal data class ContinueSameModeImpl(
    override val templateArea: String?,
    override val viewName: String?,
    override val messageItems: List<InfoMessageModel>,
    override val formModel: FormModel?
) : ContinueSameModel,
    Parcelable {
    override fun toJsonObject(): JSONObject = super<ContinueSameModel>.toJsonObject()

    override fun toJsonString(): String = super<ContinueSameModel>.toJsonString()

    /**
     * Replaces the data class's generated toString, so logs show the JSON form.
     */
    override fun toString(): String = toJsonString()
}
