package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import se.braveto.identityserver.haapi.android.sdk.models.UserMessage
import se.braveto.identityserver.haapi.android.ui.widget.models.InfoMessageModel
import se.braveto.identityserver.haapi.android.ui.widget.models.MessageStyleAttribute

/**
 * Maps a user message to an info message styled by its first known class ("info", "warn",
 * "error", "heading", "userName", ...); a message with no class is content. A blank message maps
 * to null and is not shown.
 */
internal class UserMessageToInfoMessageModelMapper : Mapper<UserMessage, InfoMessageModel?> {

    /**
     * Whitespace-only text maps to null, so " " is dropped by a list mapper that skips nulls.
     */
    override fun map(input: UserMessage): InfoMessageModel? =
        input.text.literal.takeIf { it.isNotBlank() }?.let { text ->
            InfoMessage(text, messageStyleAttributeOf(input.classList))
        }

    /**
     * Classes match enum names ignoring case. For example, ["x", "Warn"] gives WARN, ["x"] gives
     * INFO, and [] gives CONTENT.
     */
    private fun messageStyleAttributeOf(classList: List<String>): MessageStyleAttribute =
        classList.firstNotNullOfOrNull { messageClass ->
            MessageStyleAttribute.entries.find { it.name.equals(messageClass, ignoreCase = true) }
        } ?: if (classList.isEmpty()) MessageStyleAttribute.CONTENT else MessageStyleAttribute.INFO
}
