/*
 * Defines the internal unrecoverable errors raised by the HTTP layer; each is fixed to
 * UnrecoverableAction.IntrospectCause and hands an error code, message and optional cause up to
 * IdsvrHaapiException.Unrecoverable.
 */
package se.braveto.identityserver.haapi.android.driver.internal

import kotlinx.parcelize.Parcelize
import se.braveto.identityserver.haapi.android.driver.IdsvrHaapiException
import se.braveto.identityserver.haapi.android.driver.UnrecoverableAction

internal abstract class HttpClientUnrecoverableException(
    override val error: String,
    override val errorDescription: String?,
    override val message: String,
    override val cause: Throwable?
) : IdsvrHaapiException.Unrecoverable(UnrecoverableAction.IntrospectCause, error, errorDescription, message, cause) {
    @Parcelize
    internal class UnsupportedContentTypeException internal constructor(override val message: String) : HttpClientUnrecoverableException("content_type", null, message, null)

    @Parcelize
    internal class NoStreamDataException internal constructor(override val message: String) : HttpClientUnrecoverableException("no_stream_data_exception", null, message, null)

    /**
     * Unlike the other two subclasses, this one can carry a cause, defaulting to null; all three
     * pass a null errorDescription.
     */
    @Parcelize
    internal class UnexpectedException internal constructor(
        override val message: String,
        override val cause: Throwable? = null
    ) : HttpClientUnrecoverableException("unexpected_exception", null, message, cause)
}
