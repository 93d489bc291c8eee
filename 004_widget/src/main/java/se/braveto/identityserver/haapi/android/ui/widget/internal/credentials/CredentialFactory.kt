/*
 * Declares the contract for a parcelable WebAuthn credential backend. A caller first hands it a
 * Fragment, then suspends on createCredential to register a passkey from registration options, or
 * on requestCredential to assert one from authentication options. Both operations return a Result
 * that wraps the operation parameters.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.credentials

import android.os.Parcelable
import androidx.fragment.app.Fragment
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.WebAuthnAuthenticationOperationParameters
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.WebAuthnRegistrationOperationParameters

internal interface CredentialFactory : Parcelable {
    val name: String

    /**
     * Must be called before either suspend method; the Credential Manager implementation takes its
     * context from it.
     */
    fun setFragment(fragment: Fragment)

    suspend fun createCredential(
        publicKey: ClientOperationActionModel.WebAuthnRegistration.PublicKey
    ): Result<WebAuthnRegistrationOperationParameters>

    suspend fun requestCredential(
        publicKey: ClientOperationActionModel.WebAuthnAuthentication.PublicKey
    ): Result<WebAuthnAuthenticationOperationParameters>

}
