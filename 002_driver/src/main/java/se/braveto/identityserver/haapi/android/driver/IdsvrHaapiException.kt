package se.braveto.identityserver.haapi.android.driver

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

/**
 * An exception internally thrown in this library and that might be directly returned as part
 * of an `HaapiResponse`. Notably differs from the top-level [HaapiException] as it is expected to
 * be able to continue the flow.
 *
 */
sealed class IdsvrHaapiException(
        open val error: String,
        open val errorDescription: String?,
        override val message: String,
        override val cause: Throwable?
) : RuntimeException(message, cause), Parcelable {

    /**
     * Renders the exception as a JSON object so logs stay machine-readable, rather than the
     * default class-name-plus-message form.
     */
    override fun toString(): String {

        val jsonObject = JSONObject()

        jsonObject.put("error", error)
        // JSONObject.put with a null value removes the key, so "errorDescription" is absent from
        // the output when it is null.
        jsonObject.put("errorDescription", errorDescription)
        jsonObject.put("message", message)
        // A missing cause is written as the literal text "null" rather than left out, so the
        // "cause" key is always present.
        jsonObject.put("cause", cause?.toString() ?: "null")

        return jsonObject.toString()
    }

    /**
     * An exception internally thrown in this library and that might be returned as part
     * of an `HaapiResponse`.
     *
     * The intention is that on any [Retryable] exception, it should at least be possible to retry
     * the request using the same credentials that created this exception.
     */
    @Parcelize
    open class Retryable(
        val condition: RetryCondition,
        override val error: String,
        override val errorDescription: String?,
        override val message: String,
        override val cause: Throwable?
    ) : IdsvrHaapiException(error, errorDescription, message, cause)

    /**
     * An exception internally thrown in this library and that might be returned as part
     * of an `HaapiResponse`.
     *
     * The intention is that on any [Unrecoverable] exception, the flow cannot be continued.
     */
    @Parcelize
    open class Unrecoverable(
        val action: UnrecoverableAction,
        override val error: String,
        override val errorDescription: String?,
        override val message: String,
        override val cause: Throwable?
    ) : IdsvrHaapiException(error, errorDescription, message, cause)
}
