/*
 * A credential factory used when no credential API is available. setFragment does nothing. Every
 * registration or authentication request returns at once with a failed Result holding a
 * NOT_SUPPORTED exception, without suspending. The factory keeps no state beyond its fixed name,
 * so parcelling and restoring it yields an equivalent factory.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.credentials

import androidx.fragment.app.Fragment
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.WebAuthnAuthenticationOperationParameters
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.WebAuthnRegistrationOperationParameters

@Parcelize
internal class NoCredentialFactory : CredentialFactory {

    @IgnoredOnParcel
    override val name: String = "NoCredential"

    override fun setFragment(fragment: Fragment) {
        /* no op */
    }

    override suspend fun createCredential(
        publicKey: ClientOperationActionModel.WebAuthnRegistration.PublicKey,
    ): Result<WebAuthnRegistrationOperationParameters> =
        Result.failure(NO_OP_CREDENTIAL_EXCEPTION)

    override suspend fun requestCredential(
        publicKey: ClientOperationActionModel.WebAuthnAuthentication.PublicKey,
    ): Result<WebAuthnAuthenticationOperationParameters> =
        Result.failure(NO_OP_CREDENTIAL_EXCEPTION)

    companion object {
        // A single exception instance is shared by all calls and by all instances of this factory.
        val NO_OP_CREDENTIAL_EXCEPTION = CredentialException(
            CredentialException.Type.NOT_SUPPORTED,
            "No credential factory",
            null
        )
    }
}
