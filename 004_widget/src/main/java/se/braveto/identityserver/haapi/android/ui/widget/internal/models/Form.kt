package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import kotlinx.parcelize.Parcelize
import se.braveto.identityserver.haapi.android.ui.widget.models.FormModel
import se.braveto.identityserver.haapi.android.ui.widget.models.InfoMessageModel
import se.braveto.identityserver.haapi.android.ui.widget.models.InteractionItem
import se.braveto.identityserver.haapi.android.ui.widget.models.LinkItemModel

/**
 * Implementation of [FormModel]: messages on top, the form's items (inputs and buttons), links
 * below. [interactiveFormStepType] is the representation type of the step it came from, if any.
 */
@Parcelize
internal data class Form(
    override val templateArea: String?,
    override val viewName: String?,
    val messages: List<InfoMessageModel>,
    val items: List<InteractionItem>,
    val links: List<LinkItemModel>,
    val interactiveFormStepType: String? = null
) : FormModel {

    /**
     * The interface getters return the constructor lists as they are, so their order is the
     * display order.
     */
    override val messageItems: List<InfoMessageModel>
        get() = messages

    override val interactionItems: List<InteractionItem>
        get() = items

    override val linkItems: List<LinkItemModel>
        get() = links

    /**
     * Null unless a caller passes interactiveFormStepType.
     */
    override val representationType: String?
        get() = interactiveFormStepType

    override fun toString(): String = toJsonString()
}
