package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import se.braveto.identityserver.haapi.android.sdk.models.UserMessage
import se.braveto.identityserver.haapi.android.ui.widget.internal.adapters.InteractionItemTextContent
import se.braveto.identityserver.haapi.android.ui.widget.models.InteractionItem

/**
 * Maps a user message to a text shown among a form's items.
 */
internal class UserMessageToInteractionItemMapper : Mapper<UserMessage, InteractionItem> {
    /**
     * The key falls back to the literal text, so two keyless messages with the same text share a
     * key.
     */
    override fun map(input: UserMessage): InteractionItem =
        InteractionItemTextContent(input.text.key ?: input.text.literal, input.text.literal)
}
