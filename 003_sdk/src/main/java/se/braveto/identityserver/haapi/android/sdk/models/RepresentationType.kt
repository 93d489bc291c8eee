package se.braveto.identityserver.haapi.android.sdk.models

import se.braveto.identityserver.haapi.android.sdk.internal.ModelException

/**
 * Each constant carries the exact wire string used to look it up in from.
 */
enum class RepresentationType(val type: String) {
    AUTHENTICATION_STEP("authentication-step"),
    REDIRECTION_STEP("redirection-step"),
    REGISTRATION_STEP("registration-step"),
    POLLING_STEP("polling-step"),
    CONTINUE_SAME_STEP("continue-same-step"),
    OAUTH_AUTHORIZATION_RESPONSE("oauth-authorization-response"),
    CONSENTOR_STEP("consentor-step"),
    USER_CONSENT_STEP("user-consent-step");

    companion object {
        /**
         * Gets the [RepresentationType] for the given [String].
         *
         * @param type The type to return a [RepresentationType] for.
         * @return The [RepresentationType] which corresponds with the given type.
         * @throws [ModelException] if there is no type which matches.
         */
        fun from(type: String): RepresentationType =
            values().firstOrNull { it.type == type }
                ?: throw ModelException(msg = "No representation type for: $type")
    }
}
