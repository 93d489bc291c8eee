/*
 * Presents a list of codes as one message whose text joins them one per line and whose style is
 * always USERCODE.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import kotlinx.parcelize.Parcelize
import se.braveto.identityserver.haapi.android.ui.widget.models.InfoMessageModel
import se.braveto.identityserver.haapi.android.ui.widget.models.MessageStyleAttribute

/**
 * One message holding every user code of a step, shown with a button that copies them.
 */
@Parcelize
internal data class UserCodeInfoMessage(
    val codes: List<String>,
    val copyButtonTitle: String
) : InfoMessageModel {

    /**
     * Example: codes A1 and B2 give the text "A1\nB2". An empty list gives an empty string.
     */
    override val text: CharSequence
        get() = codes.joinToString("\n")

    override val messageStyleAttribute: MessageStyleAttribute
        get() = MessageStyleAttribute.USERCODE

    /**
     * Key, reason, icons and text appearance are all null, so none of them is set for this
     * message.
     */
    override val key: String? get() = null
    override val reason: String? get() = null
    override val tintIcon: Int? get() = null
    override val icon: Int? get() = null
    override val iconBackground: Int? get() = null
    override val textAppearanceRes: Int? get() = null

    /**
     * Replaces the data class's generated toString with toJsonString.
     */
    override fun toString(): String = toJsonString()
}
