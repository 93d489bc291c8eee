/*
 * Guides list diffing for link items: rel and type identify an item, while type, href and text
 * define its contents, and a PNG whose href alone changed yields a marker payload.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.adapters

import androidx.recyclerview.widget.DiffUtil
import se.braveto.identityserver.haapi.android.ui.widget.models.LinkItemModel

internal object LinkItemDiffCallback : DiffUtil.ItemCallback<LinkItemModel>() {

    /**
     * This is a sentinel value for the changed image payload. It won't
     * be used with equality checks.
     */
    object ImageOnlyUpdate

    override fun areItemsTheSame(oldItem: LinkItemModel, newItem: LinkItemModel): Boolean =
        oldItem.rel == newItem.rel && oldItem.type == newItem.type

    override fun areContentsTheSame(oldItem: LinkItemModel, newItem: LinkItemModel): Boolean =
        oldItem.type == newItem.type &&
                oldItem.href == newItem.href &&
                oldItem.text.contentEquals(newItem.text)

    /**
     * Only a PNG-to-PNG change with a new href and equal text returns the marker; any other change
     * returns null, which means a full rebind.
     */
    override fun getChangePayload(oldItem: LinkItemModel, newItem: LinkItemModel): Any? =
        if (oldItem.type == LinkItemMimeType.PNG &&
            newItem.type == LinkItemMimeType.PNG &&
            oldItem.href != newItem.href &&
            oldItem.text.contentEquals(newItem.text)
        ) ImageOnlyUpdate else null
}
