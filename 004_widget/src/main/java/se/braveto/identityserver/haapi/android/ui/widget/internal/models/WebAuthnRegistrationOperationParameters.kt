/*
 * Carries a WebAuthn registration result as raw byte arrays, together with the request's public
 * key options. WebAuthnRegistrationOperation.buildParameters accepts only this parameters type,
 * and it is parcelable like that model.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel
import se.braveto.identityserver.haapi.android.ui.widget.models.WebAuthnOperationParametersModel

@Parcelize
internal data class WebAuthnRegistrationOperationParameters(
    val publicKey: ClientOperationActionModel.WebAuthnRegistration.PublicKey,
    val attestationObject: ByteArray,
    val clientDataJSON: ByteArray,
    val credentialId: ByteArray,
) : WebAuthnOperationParametersModel, Parcelable
