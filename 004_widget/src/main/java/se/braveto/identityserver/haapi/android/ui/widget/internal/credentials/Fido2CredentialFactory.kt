/*
 * Exposes the FIDO2 registration and authentication providers as suspending calls that return a
 * Result. Each call wraps the provider's listener-based API in suspendCancellableCoroutine and
 * passes it a callback that resumes the coroutine. If the coroutine is cancelled first, the
 * provider's listener is detached. setFragment must run before either operation so that both
 * providers have a Fragment. The providers are marked IgnoredOnParcel, so a factory restored from
 * a Parcel builds fresh providers and needs setFragment again.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.credentials

import androidx.fragment.app.Fragment
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel
import se.braveto.identityserver.haapi.android.ui.widget.internal.UIWidgetFollowUpTag
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.WebAuthnAuthenticationOperationParameters
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.WebAuthnRegistrationOperationParameters

@Parcelize
internal class Fido2CredentialFactory : CredentialFactory {

    @IgnoredOnParcel
    private val registrationProvider = Fido2PublicKeyCredentialProvider.RegistrationProvider()
    @IgnoredOnParcel
    private val authenticationProvider = Fido2PublicKeyCredentialProvider.AuthenticationProvider()

    override fun setFragment(fragment: Fragment) {
        registrationProvider.setContext(fragment)
        authenticationProvider.setContext(fragment)
    }

    @IgnoredOnParcel
    override val name: String = "Fido2"

    override suspend fun createCredential(
        publicKey: ClientOperationActionModel.WebAuthnRegistration.PublicKey,
    ): Result<WebAuthnRegistrationOperationParameters> = suspendCancellableCoroutine { continuation ->

        HaapiLogger.info(javaClass, UIWidgetFollowUpTag.HAAPI_UI_CREDENTIAL, "Using FIDO2 API")

        // On cancellation the listener is removed, so a late provider result does not reach the
        // callback of a coroutine that is no longer waiting.
        continuation.invokeOnCancellation {
            registrationProvider.removeListener()
        }

        registrationProvider.createCredential(publicKey, CreateCredentialCallback(continuation))
    }

    override suspend fun requestCredential(
        publicKey: ClientOperationActionModel.WebAuthnAuthentication.PublicKey,
    ): Result<WebAuthnAuthenticationOperationParameters> = suspendCancellableCoroutine { continuation ->

        HaapiLogger.info(javaClass, UIWidgetFollowUpTag.HAAPI_UI_CREDENTIAL, "Using FIDO2 API")

        continuation.invokeOnCancellation {
            authenticationProvider.removeListener()
        }

        authenticationProvider.requestCredential(publicKey, RequestCredentialCallback(continuation))
    }

}
