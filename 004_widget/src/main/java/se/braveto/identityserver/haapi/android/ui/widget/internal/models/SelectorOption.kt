package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import se.braveto.identityserver.haapi.android.ui.widget.models.SelectorItemModel

/**
 * Implementation of [SelectorItemModel]; [action] is what choosing it runs, a form action model
 * or a selector action model.
 */
@Parcelize
internal data class SelectorOption(
    override val title: String,
    override val type: String?,
    override val icon: String?,
    override val action: Parcelable,
    override val shouldKeepFocus: Boolean = false
) : SelectorItemModel {
    /**
     * shouldKeepFocus defaults to false. The action must be Parcelable so the option is stored in
     * the parcel with the rest of the model.
     */
    override fun toString(): String = toJsonString()
}
