/*
 * Lists the HAAPI problem types the widget can handle, each with its SDK discriminator string, a
 * critical flag and an optional string resource for a user message. Being Parcelable, values can
 * be carried in Android bundles, and of() resolves a discriminator string to an entry.
 */
package se.braveto.identityserver.haapi.android.ui.widget.models

import android.os.Parcelable
import androidx.annotation.StringRes
import kotlinx.parcelize.Parcelize
import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.sdk.models.ProblemType
import se.braveto.identityserver.haapi.android.ui.widget.R
import se.braveto.identityserver.haapi.android.ui.widget.internal.UIWidgetFollowUpTag.HAAPI_UI_MAPPING

@Parcelize
enum class HandleableProblemType(val value: String, val isCritical: Boolean, @StringRes val messageKeyId: Int? = null) : Parcelable {

    AuthenticationFailedProblem(ProblemType.AuthenticationFailedProblem.discriminator, false),
    InvalidInputProblem(ProblemType.InvalidInputProblem.discriminator, false),
    IncorrectCredentialsProblem(ProblemType.IncorrectCredentialsProblem.discriminator, false),
    /**
     * The only entry with a message resource, and one of the two critical entries along with
     * Unhandleable.
     */
    SessionAndAccessTokenMismatchProblem(ProblemType.SessionAndAccessTokenMismatchProblem.discriminator, true, R.string.hui_haapi_flow_restart_required_message),
    TooManyAttemptsProblem(ProblemType.TooManyAttemptsProblem.discriminator, false),
    Unhandleable(ProblemType.Other("HandleableProblemType.Unhandleable").discriminator, true);

    companion object {
        /**
         * Searches the entries for an exact string match. An unknown type is logged at debug level
         * and mapped to Unhandleable, so no call actually returns null.
         */
        fun of(type: String): HandleableProblemType? = entries.find { it.value == type }
            ?: run {
                HaapiLogger.debug(this::class.java, HAAPI_UI_MAPPING,"HandleableProblemType cannot parse value: $type")
                Unhandleable
            }
    }
}
