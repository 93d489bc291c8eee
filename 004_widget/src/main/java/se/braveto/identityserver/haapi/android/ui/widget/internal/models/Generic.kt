/*
 * Holds the two parts a step of no fixed shape can have, a form and a selector. Either or both may
 * be null, and the generic step mapper sets both when the step has both.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import kotlinx.parcelize.Parcelize
import se.braveto.identityserver.haapi.android.ui.widget.models.FormModel
import se.braveto.identityserver.haapi.android.ui.widget.models.GenericModel
import se.braveto.identityserver.haapi.android.ui.widget.models.SelectorModel

/**
 * Implementation of [GenericModel].
 */
@Parcelize
internal data class Generic(
    override val templateArea: String?,
    override val viewName: String?,
    override val formModel: FormModel?,
    override val selectorModel: SelectorModel?,
    override val representationType: String? = null
) : GenericModel {
    /**
     * Replaces the data class's generated toString with toJsonString.
     */
    override fun toString(): String = toJsonString()
}
