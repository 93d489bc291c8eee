/*
 * Carries a problem for display: a title, a main message, message items, links and a handleable
 * kind if any. title and type read from the formTitle and handledTypes constructor fields.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import kotlinx.parcelize.Parcelize
import se.braveto.identityserver.haapi.android.ui.widget.models.HandleableProblemType
import se.braveto.identityserver.haapi.android.ui.widget.models.InfoMessageModel
import se.braveto.identityserver.haapi.android.ui.widget.models.LinkItemModel
import se.braveto.identityserver.haapi.android.ui.widget.models.ProblemModel

/**
 * Implementation of [ProblemModel]. Errors of single form fields are message items whose key is
 * the field name.
 */
@Parcelize
internal data class Problem(
    val formTitle: String?,
    override val message: String,
    override val messageItems: List<InfoMessageModel>,
    override val linkItems: List<LinkItemModel>,
    val handledTypes: HandleableProblemType?
) : ProblemModel {

    override val title: String?
        get() = formTitle

    /**
     * Null when the problem's discriminator matches no HandleableProblemType.
     */
    override val type: HandleableProblemType?
        get() = handledTypes

    /**
     * Replaces the data class's generated toString with toJsonString.
     */
    override fun toString(): String = toJsonString()
}
