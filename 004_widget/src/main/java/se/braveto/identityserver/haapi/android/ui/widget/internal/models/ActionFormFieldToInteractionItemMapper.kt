/*
 * Turns each SDK form field into a text or select item, or into null when the field takes no
 * input; ActionFormToInteractionItemsMapper drops the nulls. Username, password and text fields
 * share textItem and differ only in the autofill hint, which InteractionAdapter uses to mask
 * passwords.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import android.view.View
import se.braveto.identityserver.haapi.android.sdk.models.actions.FormField
import se.braveto.identityserver.haapi.android.ui.widget.internal.adapters.InteractionItemSelect
import se.braveto.identityserver.haapi.android.ui.widget.internal.adapters.InteractionItemText
import se.braveto.identityserver.haapi.android.ui.widget.models.InteractionItem

/**
 * Maps a form field to the input the user fills in, keyed by the field name. Hidden, context and
 * checkbox fields have no input: the SDK submits their values as they are.
 */
internal class ActionFormFieldToInteractionItemMapper : Mapper<FormField, InteractionItem?> {

    /**
     * A select with no options maps to null. Otherwise the selected index is the first option
     * marked selected, or null when none is; for example, options [a, b(selected)] give 1.
     */
    override fun map(input: FormField): InteractionItem? = when (input) {
        is FormField.Username -> textItem(input, View.AUTOFILL_HINT_USERNAME)
        is FormField.Password -> textItem(input, View.AUTOFILL_HINT_PASSWORD)
        is FormField.Text -> textItem(input, null)
        is FormField.Select -> input.options.takeIf { it.isNotEmpty() }?.let { options ->
            InteractionItemSelect(
                input.name,
                input.label?.literal.orEmpty(),
                options.map { it.label.literal to it.value },
                options.indexOfFirst { it.selected }.takeIf { it >= 0 }
            )
        }

        is FormField.Hidden, is FormField.Context, is FormField.Checkbox -> null
    }

    /**
     * A missing label or value becomes an empty string, while a missing placeholder stays null;
     * the error starts as null.
     */
    private fun textItem(field: FormField, autoFillHint: String?) = InteractionItemText(
        key = field.name,
        label = field.label?.literal.orEmpty(),
        value = field.value.orEmpty(),
        error = null,
        placeholder = field.placeholder?.literal,
        textInputAppearance = null,
        autoFillHint = autoFillHint
    )
}
