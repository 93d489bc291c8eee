package se.braveto.identityserver.haapi.android.ui.widget.layouts

import se.braveto.identityserver.haapi.android.ui.widget.internal.adapters.InteractionItemButton
import se.braveto.identityserver.haapi.android.ui.widget.internal.adapters.InteractionItemButtonType
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.Mapper
import se.braveto.identityserver.haapi.android.ui.widget.models.SelectorItemModel

/**
 * A selector item as a button that submits the item's action, with the drawable that [imageResourceIdProvider]
 * finds for the item's icon.
 */
internal class SelectorItemModelToInteractionItemMapper(
    private val imageResourceIdProvider: (String) -> Int?
) : Mapper<SelectorItemModel, InteractionItemButton> {

    /**
     * The type names the button, or the title when the type is null. Every item gets the SECONDARY
     * style. With no icon, the provider is not called and the image id stays null.
     */
    override fun map(input: SelectorItemModel): InteractionItemButton = InteractionItemButton(
        input.type ?: input.title,
        input.title,
        input.action,
        InteractionItemButtonType.SECONDARY,
        input.icon?.let(imageResourceIdProvider)
    )
}
