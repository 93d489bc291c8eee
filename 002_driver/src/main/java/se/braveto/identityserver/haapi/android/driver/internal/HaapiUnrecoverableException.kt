/*
 * Defines driver-internal unrecoverable errors on top of IdsvrHaapiException.Unrecoverable, and
 * each subclass fixes the recommended action and a message. Device capability problems map to
 * InvalidPlatform: an unsupported device, a keystore failure or unsupported HAAPI. Server-reported
 * and unexpected errors map to IntrospectCause, which tells the caller to inspect error,
 * errorDescription or cause. Subclasses that wrap a system exception pass it on as the cause.
 */
package se.braveto.identityserver.haapi.android.driver.internal

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import se.braveto.identityserver.haapi.android.driver.IdsvrHaapiException
import se.braveto.identityserver.haapi.android.driver.UnrecoverableAction

abstract class HaapiUnrecoverableException(
    action: UnrecoverableAction,
    override val error: String,
    override val errorDescription: String?,
    override val message: String,
    override val cause: Throwable?
) : IdsvrHaapiException.Unrecoverable(action, error, errorDescription, message, cause) {
    @Parcelize
    class UnsupportedDeviceException(
        override val error: String,
        override val errorDescription: String
    ) : HaapiUnrecoverableException(
        UnrecoverableAction.InvalidPlatform,
        error,
        errorDescription,
        "The device does not support attestation requirements.",
        null
    ), Parcelable

    /**
     * The error code is fixed. The wrapped exception's string form is embedded in
     * errorDescription, so the description carries whatever its toString contains.
     */
    @Parcelize
    class KeyStoreException(
        val systemException: Exception
    ) : HaapiUnrecoverableException(
            UnrecoverableAction.InvalidPlatform,
            error = "keystore_exception",
            errorDescription = "Using the KeyStore produces this exception: ${systemException}. Attestation cannot be supported.",
            message = "The keystore on this device is unreliable. Therefore, attestation cannot be supported for this device.",
            systemException
        ), Parcelable

    /**
     * errorDescription is null, so the reason is available only through the cause.
     */
    @Parcelize
    class UnsupportedHaapiException(
        val systemException: Exception
    ): HaapiUnrecoverableException(
        UnrecoverableAction.InvalidPlatform,
        error = "unsupported_haapi_exception",
        errorDescription = null,
        message = "The device does not support Haapi.",
        systemException
    ), Parcelable

    @Parcelize
    class GenericErrorException(
        override val error: String,
        override val errorDescription: String
    ) : HaapiUnrecoverableException(
        UnrecoverableAction.IntrospectCause,
        error,
        errorDescription,
        "Introspect the `error` and/or `errorDescription` to understand why the server throws this exception.",
        null
    ), Parcelable

    /**
     * error defaults to unexpected_exception but can be overridden. It is declared last, so
     * positional calls can supply just the exception and the description.
     */
    @Parcelize
    class UnexpectedException(
        val systemException: Exception,
        override val errorDescription: String,
        override val error: String = "unexpected_exception"
    ) : HaapiUnrecoverableException(
        UnrecoverableAction.IntrospectCause,
        error,
        errorDescription,
        "The exception was not expected. Please check the `cause`.",
        systemException
    ), Parcelable
}
