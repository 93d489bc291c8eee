package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.ui.widget.models.SelectorItemModel

/**
 * Maps a form or selector action to a selector item running it; a client operation cannot be
 * chosen from a list and maps to null.
 */
internal class ActionToSelectorItemModelMapper : Mapper<Action, SelectorItemModel?> {
    /**
     * A form passes its authenticator type as both the second and third argument, as the
     * authenticator option mapper does; a selector passes null for both.
     */
    override fun map(input: Action): SelectorItemModel? = when (input) {
        is Action.Form -> SelectorOption(
            (input.title ?: input.model.actionTitle)?.literal ?: input.kind.discriminator,
            input.properties?.authenticatorType,
            input.properties?.authenticatorType,
            input.model
        )

        is Action.Selector -> SelectorOption(input.title?.literal ?: input.kind.discriminator, null, null, input.model)
        is Action.ClientOperation -> null
    }
}
