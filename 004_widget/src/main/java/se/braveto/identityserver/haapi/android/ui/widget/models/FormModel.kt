package se.braveto.identityserver.haapi.android.ui.widget.models

import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.toJsonArray

/**
 * A contract representing a form model that UI elements present in order for the user to interact
 * with and complete the Form submission.
 *
 * User should implement their Form screen by inheriting from this [FormModel] interface
 * and all UI [Item]s presented in the Form screen should correspond to  the [messageItems] and
 * and the list of [interactionItems] obtained from the [HaapiResponse]  as a part of the [FormActionModel]
 * from the last [Interaction] screen.
 * One of the interaction items is the form submit button. The listener for the submit button can be registered
 * using the [FormOperationModel.setInteractionListener] method of [UIModel.Operation] so
 * that the form handler can be called as a part of an [Operation] to submit the form.
 *
 * The form has the messageItems where one can be content and a second one can be an error if the form
 * submission to the backend has returned validation errors using [Problem]s obtained from the backend [HaapiResponse]
 *
 * The validation error logic is backend dependent and varies depending on its implementation.
 * The other field values are retained by default as long as the field keys are the same before displaying error message to the user
 * If you need more form validation, you can read the field values using one or more [InteractionItem.key] this will allow for the firld value to be read.
 *
 */
interface FormModel : UIModel.Interaction {

    /**
     * @return the list of [InfoMessageModel] to be displayed at the top of the Form UI
     */
    val messageItems: List<InfoMessageModel>

    /**
     * two InteractionItem [Input] and [Submit].
     * The [Input]  is state holder of the matching [InputType] either [InputType.TEXT] or [InputType.PASSWORD]
     * The [Input.previousValue] should be converted to a [InteractionInputField.TextValue.String] so
     * as a text field to be pre-filled in with the [InteractionInputField].
     * When the submit() is triggered the fields are then appended to the
     * previousValue field on the [InteractionItem]
     *
     * @return the list of InteractionItem types that make the Form for example
     *
     * ```
     * val previousInput = Input(key = "exampleKey")
     * var previousSubmission = Submit("section.exampleKey") // UI Form will use the key to collect the field's value
     *
     * val items = listOf<[InteractionItem]>(
     *     previousInput,
     *     previousSubmission,
     * )
     * ```
     */
    val interactionItems: List<InteractionItem>

    /**
     * @return the list of [LinkItemModel] to be displayed at the bottom of the Form UI
     */
    val linkItems: List<LinkItemModel>

    /**
     * Extends the parent JSON with three arrays in a fixed order. Each list is serialized through
     * its items' own toJsonObject, so an empty list still produces the key with an empty array.
     * Overriding implementations that call super keep these keys, and any key they put again
     * replaces the value written here.
     */
    override fun toJsonObject(): JSONObject = super.toJsonObject().put("messageItems", messageItems.toJsonArray())
        .put("interactionItems", interactionItems.toJsonArray())
        .put("linkItems", linkItems.toJsonArray())
}
