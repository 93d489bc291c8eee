package se.braveto.identityserver.haapi.android.sdk.models.actions

import se.braveto.identityserver.haapi.android.sdk.internal.ModelException

/**
 * Represents an action’s template with an enumerated set of possible values.
 *
 * @property template Template for this action
 */
enum class ActionTemplate(val template: String) {

    /**
     * Standard form element where an input field is present and requires a value to be entered.
     */
    FORM("form"),

    /**
     * An action indicating that the applications user should make a decision from a short list of
     * options.
     */
    SELECTOR("selector"),

    /**
     * An action indicating that there is a special operation that needs to be carried out client
     * side which will require a response.
     */
    CLIENT_OPERATION("client-operation");

    /**
     * Lookup is a linear scan over the few constants, so unknown values from the server fail here
     * rather than defaulting.
     */
    companion object {
        /**
         * Creates an [ActionTemplate] type from a [String]
         *
         * @throws ModelException If the template is unknown.
         */
        fun from(template: String): ActionTemplate =
            values().firstOrNull {
                // Comparison is exact and case-sensitive: "Form" or " form" throws a
                // ModelException instead of matching FORM.
                it.template == template
            } ?: throw ModelException(
                msg = "No action template for: $template"
            )
    }
}
