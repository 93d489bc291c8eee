/*
 * Defines the listener-based contract that a credential provider implements. Each create or
 * request call reports success or failure to the listener it is given. removeListener detaches
 * that listener; the FIDO2 factory calls it when its coroutine is cancelled. Providers are
 * Parcelable and receive their Fragment through setContext.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.credentials

import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.WebAuthnAuthenticationOperationParameters
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.WebAuthnRegistrationOperationParameters

internal interface PublicKeyCredentialProvider : FragmentContext {

    fun createCredential(
        publicKey: ClientOperationActionModel.WebAuthnRegistration.PublicKey,
        listener: WebAuthnOperationListener<WebAuthnRegistrationOperationParameters, CredentialException>,
    )

    fun requestCredential(
        publicKey: ClientOperationActionModel.WebAuthnAuthentication.PublicKey,
        listener: WebAuthnOperationListener<WebAuthnAuthenticationOperationParameters, CredentialException>,
    )

    fun removeListener()

}
