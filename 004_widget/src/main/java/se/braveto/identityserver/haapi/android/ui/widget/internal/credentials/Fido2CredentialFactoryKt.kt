/*
 * Maps a FIDO2 AuthenticatorErrorResponse onto the widget's CredentialException types, so callers
 * deal with a single error model. The original numeric code and message are kept in the exception
 * text.
 */
@file:JvmName("Fido2CredentialFactoryKt")

package se.braveto.identityserver.haapi.android.ui.widget.internal.credentials

import com.google.android.gms.fido.fido2.api.common.AuthenticatorErrorResponse
import com.google.android.gms.fido.fido2.api.common.ErrorCode

internal fun AuthenticatorErrorResponse.toCredentialException(): CredentialException {
    val type = when (errorCode) {
        ErrorCode.NOT_SUPPORTED_ERR -> CredentialException.Type.NOT_SUPPORTED
        ErrorCode.INVALID_STATE_ERR -> CredentialException.Type.UNEXPECTED_STATE
        ErrorCode.SECURITY_ERR -> CredentialException.Type.NOT_SUPPORTED
        ErrorCode.NETWORK_ERR -> CredentialException.Type.UNEXPECTED_STATE
        ErrorCode.ENCODING_ERR -> CredentialException.Type.ILLEGAL_STATE
        ErrorCode.CONSTRAINT_ERR -> CredentialException.Type.ILLEGAL_STATE
        ErrorCode.DATA_ERR -> CredentialException.Type.ILLEGAL_STATE
        ErrorCode.ATTESTATION_NOT_PRIVATE_ERR -> CredentialException.Type.NOT_SUPPORTED
        ErrorCode.TIMEOUT_ERR -> CredentialException.Type.TIMEOUT
        ErrorCode.UNKNOWN_ERR -> CredentialException.Type.UNKNOWN
        ErrorCode.ABORT_ERR -> CredentialException.Type.USER_CANCELED_OR_INTERRUPTED
        // NOT_ALLOWED_ERR covers several causes, so the message text decides. A message containing
        // "cancel" in any case becomes a user cancellation, and the keystore lookup phrase becomes
        // NO_CREDENTIAL. A null or any other message stays NOT_ALLOWED. The cancel check runs
        // first, so a message that matches both counts as a cancellation.
        ErrorCode.NOT_ALLOWED_ERR -> when {
            errorMessage?.contains("cancel", ignoreCase = true) == true -> CredentialException.Type.USER_CANCELED_OR_INTERRUPTED
            errorMessage?.contains("cannot find credential in local keystore or database", ignoreCase = true) == true -> CredentialException.Type.NO_CREDENTIAL
            else -> CredentialException.Type.NOT_ALLOWED
        }

        else -> CredentialException.Type.ILLEGAL_STATE
    }

    return CredentialException(
        type,
        "Fido2 returns an AuthenticatorErrorResponse (${errorCode.code}): ${errorMessage}",
        null
    )
}
