/*
 * Parcelable holder for the byte arrays returned by a WebAuthn authentication: authenticator data,
 * client data JSON, credential id, signature and a user handle that may be null.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.parcelize.Parcelize
import se.braveto.identityserver.haapi.android.ui.widget.models.WebAuthnOperationParametersModel

@StabilityInferred(parameters = 0)
@Parcelize
internal data class WebAuthnAuthenticationOperationParameters(
    val authenticatorData: ByteArray,
    val clientDataJSON: ByteArray,
    val credentialId: ByteArray,
    val signature: ByteArray,
    val userHandle: ByteArray?
) : WebAuthnOperationParametersModel
