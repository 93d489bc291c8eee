/*
 * Carries one link for display: its text, target, relation and media type, with the source link
 * kept as a Parcelable.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import se.braveto.identityserver.haapi.android.ui.widget.models.LinkItemModel

/**
 * Implementation of [LinkItemModel]; [action] is the link to follow.
 */
@Parcelize
internal data class LinkItem(
    override val text: CharSequence?,
    override val href: String,
    override val rel: String,
    override val type: String?,
    override val action: Parcelable
) : LinkItemModel {
    /**
     * Replaces the data class's generated toString with toJsonString.
     */
    override fun toString(): String = toJsonString()
}
