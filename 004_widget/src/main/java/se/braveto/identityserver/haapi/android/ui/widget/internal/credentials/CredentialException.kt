/*
 * Carries a categorized credential failure: a Type, a message and a cause, plus a canRetry flag
 * derived from the type. It serializes itself to JSON, which is also its string form. The
 * companion text constants let the factory recognize platform messages, such as a request that
 * cannot be validated.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.credentials

import androidx.compose.runtime.internal.StabilityInferred
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable

@StabilityInferred(parameters = 0)
data class CredentialException(
    val type: Type,
    override val message: String?,
    override val cause: Throwable?
) : Exception(message, cause), JsonObjectable {

    enum class Type(val description: String) {
        NO_CREDENTIAL("CredentialException.NO_CREDENTIAL"),
        USER_CANCELED_OR_INTERRUPTED("CredentialException.USER_CANCELED_OR_INTERRUPTED"),
        UNKNOWN("CredentialException.UNKNOWN"),
        NOT_SUPPORTED("CredentialException.NOT_SUPPORTED"),
        ILLEGAL_STATE("CredentialException.ILLEGAL_STATE"),
        TIMEOUT("CredentialException.TIMEOUT"),
        NOT_ALLOWED("CredentialException.NOT_ALLOWED"),
        UNEXPECTED_STATE("CredentialException.UNEXPECTED_STATE"),
    }

    /**
     * Only USER_CANCELED_OR_INTERRUPTED, TIMEOUT and UNEXPECTED_STATE give true. NO_CREDENTIAL,
     * NOT_ALLOWED and UNKNOWN fall to else and give false.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    val canRetry: Boolean = when (type) {
        Type.NOT_SUPPORTED -> false
        Type.ILLEGAL_STATE -> false
        Type.USER_CANCELED_OR_INTERRUPTED,
        Type.TIMEOUT,
        Type.UNEXPECTED_STATE,
        -> true
        else -> false
    }

    /**
     * A null message or cause drops that key, since JSONObject.put removes the mapping when the
     * value is null.
     */
    override fun toJsonObject(): JSONObject = JSONObject()
        .put("type", type.description)
        .put("message", message)
        .put("cause", cause)

    override fun toString(): String = toJsonString()

    companion object {
        const val ASSETLINKS_ERROR_RP_ID_NOT_VALIDATED = "rp id cannot be validated"
        const val ASSETLINKS_ERROR_REQUEST_NOT_VALIDATED = "incoming request cannot be validated"
        const val NO_CREDENTIAL = "cannot find credential in local keystore or database"
        const val CANCEL_ERROR = "cancel"
    }
}
