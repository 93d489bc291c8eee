package se.braveto.identityserver.haapi.android.ui.widget.models

import org.json.JSONObject

/**
 * Either sub-model may be null; when null, JSONObject.put removes the key instead of storing a
 * JSON null, so consumers must treat a missing key as absent.
 */
interface GenericModel : UIModel.Interaction {

    /**
     * @return a [FormModel] object if such object of [InteractionItem.InputItem] or
     * [InteractionItem.SubmitItem] should be displayed to the user,
     * otherwise null
     */
    val formModel: FormModel?

    /**
     * @return a [SelectorModel] object if such an object of [InteractionItem] needs to be displayed
     * to the user, otherwise null
     */
    val selectorModel: SelectorModel?

    override fun toJsonObject(): JSONObject = super.toJsonObject().put("formModel", formModel?.toJsonObject())
        .put("selectorModel", selectorModel?.toJsonObject())
}
