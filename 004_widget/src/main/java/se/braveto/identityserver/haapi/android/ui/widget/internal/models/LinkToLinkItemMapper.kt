package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import se.braveto.identityserver.haapi.android.sdk.models.Link
import se.braveto.identityserver.haapi.android.ui.widget.models.LinkItemModel

/**
 * Maps a link to the item that follows it; its text is the title, or the relation when untitled.
 */
internal class LinkToLinkItemMapper : Mapper<Link, LinkItemModel> {
    /**
     * The link itself is kept as the action, so following the item follows exactly this link.
     */
    override fun map(input: Link): LinkItemModel =
        LinkItem(input.title?.literal ?: input.rel, input.href, input.rel, input.type, input)
}
