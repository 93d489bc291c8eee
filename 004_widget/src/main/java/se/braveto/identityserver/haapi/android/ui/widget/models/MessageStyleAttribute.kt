package se.braveto.identityserver.haapi.android.ui.widget.models

import androidx.annotation.AttrRes
import se.braveto.identityserver.haapi.android.ui.widget.R

/**
 * This enum retrieves the corresponding [AttrRes] value that will be used to style
 * a MessageView inside a template.
 */
enum class MessageStyleAttribute {
    HEADING,
    INFO,
    ERROR,
    WARN,
    /**
     * Maps to the recipient-of-communication message style.
     */
    RECIPIENTOFCOMMUNICATION,
    CONTENT,
    USERNAME,
    USERCODE;

    /**
     * The when covers every constant with no else branch, so adding a constant without a style
     * attribute here fails to compile.
     */
    @AttrRes
    fun defStyleAttr(): Int =
        when (this) {
            HEADING -> R.attr.huiMessageViewHeadingStyle
            INFO -> R.attr.huiMessageViewInfoStyle
            ERROR -> R.attr.huiMessageViewErrorStyle
            WARN -> R.attr.huiMessageViewWarningStyle
            RECIPIENTOFCOMMUNICATION -> R.attr.huiMessageViewRecipientOfCommunicationStyle
            CONTENT -> R.attr.huiMessageViewContentStyle
            USERNAME -> R.attr.huiMessageViewUsernameStyle
            USERCODE -> R.attr.huiMessageViewUserCodeStyle
        }
}
