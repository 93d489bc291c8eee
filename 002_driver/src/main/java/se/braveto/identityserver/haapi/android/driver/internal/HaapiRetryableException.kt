/*
 * Defines driver-internal retryable errors on top of IdsvrHaapiException.Retryable. Each subclass
 * fixes the retry condition and the message.
 */
package se.braveto.identityserver.haapi.android.driver.internal

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import se.braveto.identityserver.haapi.android.driver.IdsvrHaapiException
import se.braveto.identityserver.haapi.android.driver.RetryCondition

abstract class HaapiRetryableException(
    condition: RetryCondition,
    override val error: String,
    override val errorDescription: String?,
    override val message: String,
    override val cause: Throwable?
) : IdsvrHaapiException.Retryable(condition, error, errorDescription, message, cause) {
    /**
     * Tells the caller to retry the same request at once with the server-supplied dpopNonce
     * attached. It has no cause and is Parcelable.
     */
    @Parcelize
    class UseDpopNonceException(
        val dpopNonce: String,
        override val error: String,
        override val errorDescription: String?
    ) : HaapiRetryableException(
        RetryCondition.Now,
        error,
        errorDescription,
        "Retry the same request by attaching the `dpopNonce`.",
        null
    ), Parcelable
}
