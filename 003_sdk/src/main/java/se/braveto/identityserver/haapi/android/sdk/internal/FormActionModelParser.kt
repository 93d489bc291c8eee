/*
 * Turns a server JSON object describing a form action into a FormActionModel. The model holds the
 * action title, the continue and error actions (each handed to ActionParser), the form fields, and
 * the submission type, method and href. Each field object goes through the nested FormFieldParser,
 * which reads its "type" and builds the matching FormField subclass from the keys that kind of
 * field uses. Both levels run inside parsing() with a label naming the model being built.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.models.actions.FormActionModel
import se.braveto.identityserver.haapi.android.sdk.models.actions.FormField

internal object FormActionModelParser {

    fun parse(jsonObject: JSONObject): FormActionModel {

        return parsing("FormActionModel") {
            val actionTitle = jsonObject.messageOpt("actionTitle")
            val continueActions = jsonObject.list("continueActions", ActionParser::parse)
            val errorActions = jsonObject.list("errorActions", ActionParser::parse)
            val fields = jsonObject.list("fields", FormFieldParser::parse)
            // When the JSON has no "type", the form is taken as URL-encoded, so a missing key
            // yields "application/x-www-form-urlencoded" rather than null.
            val type = jsonObject.stringOpt("type") ?: "application/x-www-form-urlencoded"

            // "method" and "href" are read with getString, which in org.json throws when the key
            // is absent, so they are required while the other values may be missing.
            FormActionModel(
                actionTitle,
                continueActions,
                errorActions,
                fields,
                type,
                jsonObject.getString("method"),
                jsonObject.getString("href")
            )
        }
    }

    private object FormFieldParser {

        fun parse(jsonObject: JSONObject): FormField {
            return parsing("FormField") {
                val type = jsonObject.getString("type")
                // Any type that FormField.Type.from returns but no branch below handles falls
                // through to else and raises ModelException naming it.
                when (val fieldType = FormField.Type.from(type)) {
                    // A hidden field without "value" gets an empty string, unlike Text, Username
                    // and Password, whose value stays null when absent.
                    FormField.Type.HIDDEN ->
                        FormField.Hidden(
                            jsonObject.getString("name"),
                            jsonObject.optString("value", "")
                        )

                    FormField.Type.TEXT ->
                        FormField.Text(
                            jsonObject.stringOpt("kind")?.let {
                                FormField.Text.Kind.fromString(it)
                            },
                            jsonObject.getString("name"),
                            jsonObject.stringOpt("value"),
                            jsonObject.messageOpt("label"),
                            jsonObject.messageOpt("placeholder")
                        )

                    FormField.Type.USERNAME ->
                        FormField.Username(
                            jsonObject.getString("name"),
                            jsonObject.stringOpt("value"),
                            jsonObject.messageOpt("label"),
                            jsonObject.messageOpt("placeholder")
                        )

                    FormField.Type.PASSWORD ->
                        FormField.Password(
                            jsonObject.getString("name"),
                            jsonObject.stringOpt("value"),
                            jsonObject.messageOpt("label"),
                            jsonObject.messageOpt("placeholder")
                        )

                    FormField.Type.CONTEXT ->
                        FormField.Context(
                            jsonObject.getString("name")
                        )

                    FormField.Type.SELECT ->
                        FormField.Select(
                            jsonObject.list("options") { option ->
                                FormField.Select.Option(
                                    option.message("label"),
                                    option.getString("value"),
                                    option.optBoolean("selected", false)
                                )
                            },
                            jsonObject.getString("name"),
                            jsonObject.messageOpt("label")
                        )

                    FormField.Type.CHECKBOX ->
                        FormField.Checkbox(
                            jsonObject.optBoolean("checked"),
                            jsonObject.optBoolean("readonly"),
                            jsonObject.getString("name"),
                            jsonObject.stringOpt("value"),
                            jsonObject.messageOpt("label")
                        )

                    else ->
                        throw ModelException("Unknown field type: $fieldType")
                }
            }
        }
    }
}
