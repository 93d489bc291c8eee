/*
 * Turns one action object from a server response into an Action, choosing the subclass and its
 * model parser from the template string. Any failure is wrapped in a ModelException that names
 * Action. The functions below work on parsed actions: finding the first form that matches a
 * predicate, wrapping a form in the polling predicates, and deciding whether a form needs user
 * input.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.sdk.models.actions.ActionKind
import se.braveto.identityserver.haapi.android.sdk.models.actions.ActionTemplate
import se.braveto.identityserver.haapi.android.sdk.models.actions.FormField

/**
 * Builds the action named by "template"; its model goes to the parser of that template.
 */
internal object ActionParser {

    fun parse(jsonObject: JSONObject): Action = parsing("Action") {
        val kind = ActionKind.fromString(jsonObject.optString("kind"))
        // An absent or null title gives null. model is required, and if it is missing the parse
        // fails.
        val title = jsonObject.messageOpt("title")
        val model = jsonObject.getJSONObject("model")
        val properties = jsonObject.optJSONObject("properties")

        when (ActionTemplate.from(jsonObject.getString("template"))) {
            ActionTemplate.FORM -> Action.Form(
                properties?.stringOpt("authenticatorType")?.let { Action.Form.Properties(it, properties.toString()) },
                FormActionModelParser.parse(model), kind, title
            )

            ActionTemplate.SELECTOR -> Action.Selector(
                properties?.let { Action.Selector.Properties(it.toString()) },
                SelectionActionModelParser.parse(model), kind, title
            )

            ActionTemplate.CLIENT_OPERATION -> Action.ClientOperation(
                properties?.let { Action.ClientOperation.Properties(it.toString()) },
                ClientOperationActionModelParser.parse(model), kind, title
            )
        }
    }
}

internal fun List<Action>.findForm(predicate: (Action.Form) -> Boolean): Action.Form? =
    filterIsInstance<Action.Form>().firstOrNull(predicate)

internal fun Action.Form.isPollAction() = PollingPollActionPredicate(this)

internal fun Action.Form.isCancelAction() = PollingCancelActionPredicate(this)

internal fun Action.Form.isForm() = PollingFormActionPredicate(this)

/**
 * A form needs the user when it has a field that is neither hidden nor filled in by the client.
 */
internal fun Action.Form.requiresInteraction() =
    model.fields.any { it !is FormField.Hidden && it !is FormField.Context }
