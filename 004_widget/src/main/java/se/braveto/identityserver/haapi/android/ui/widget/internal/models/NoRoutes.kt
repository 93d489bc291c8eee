/*
 * Describes a problem of fixed shape: one error-styled message built from message, no links and no
 * handleable type. The title is passed in and may be null.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import kotlinx.parcelize.Parcelize
import se.braveto.identityserver.haapi.android.ui.widget.models.HandleableProblemType
import se.braveto.identityserver.haapi.android.ui.widget.models.InfoMessageModel
import se.braveto.identityserver.haapi.android.ui.widget.models.LinkItemModel
import se.braveto.identityserver.haapi.android.ui.widget.models.MessageStyleAttribute
import se.braveto.identityserver.haapi.android.ui.widget.models.ProblemModel

/**
 * The problem of a client operation whose intent no installed app can handle.
 */
@Parcelize
internal data class NoRoutes(
    override val title: String?,
    override val message: String
) : ProblemModel {

    /**
     * A new one-item list is built on each read, and the item's text is the same string as
     * message.
     */
    override val messageItems: List<InfoMessageModel>
        get() = listOf(InfoMessage(message, MessageStyleAttribute.ERROR))

    override val linkItems: List<LinkItemModel>
        get() = emptyList()

    /**
     * Null means this problem matches no HandleableProblemType.
     */
    override val type: HandleableProblemType?
        get() = null

    /**
     * Replaces the data class's generated toString with toJsonString.
     */
    override fun toString(): String = toJsonString()
}
