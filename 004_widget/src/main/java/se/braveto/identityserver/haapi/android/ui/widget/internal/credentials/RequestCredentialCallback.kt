/*
 * The authentication counterpart of the registration callback. It resumes the coroutine waiting in
 * requestCredential with either a successful Result holding the
 * WebAuthnAuthenticationOperationParameters or a failed Result wrapping the CredentialException,
 * so neither path throws into the caller.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.credentials

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.WebAuthnAuthenticationOperationParameters

internal class RequestCredentialCallback(
    private val continuation: CancellableContinuation<Result<WebAuthnAuthenticationOperationParameters>>
) : WebAuthnOperationListener<WebAuthnAuthenticationOperationParameters, CredentialException> {

    override fun onCredentialSuccess(parameters: WebAuthnAuthenticationOperationParameters) =
        continuation.resume(Result.success(parameters))

    override fun onException(exception: CredentialException) =
        continuation.resume(Result.failure(exception))

}
