/*
 * Holds a list of choices with a title, messages and links. representationType defaults to null,
 * and the generic step mapper leaves it at that default.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import kotlinx.parcelize.Parcelize
import se.braveto.identityserver.haapi.android.ui.widget.models.InfoMessageModel
import se.braveto.identityserver.haapi.android.ui.widget.models.LinkItemModel
import se.braveto.identityserver.haapi.android.ui.widget.models.SelectorItem
import se.braveto.identityserver.haapi.android.ui.widget.models.SelectorModel

/**
 * Implementation of [SelectorModel].
 */
@Parcelize
internal data class Selector(
    override val templateArea: String?,
    override val viewName: String?,
    override val title: String?,
    override val messageItems: List<InfoMessageModel>,
    override val selectorItems: List<SelectorItem>,
    override val linkItems: List<LinkItemModel>,
    override val representationType: String? = null
) : SelectorModel {
    /**
     * Replaces the data class's generated toString with toJsonString.
     */
    override fun toString(): String = toJsonString()
}
