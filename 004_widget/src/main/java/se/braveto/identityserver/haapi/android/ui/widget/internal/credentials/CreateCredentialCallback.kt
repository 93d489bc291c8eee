/*
 * Turns the provider's callback-style registration result into a suspended coroutine. Whichever
 * listener method the provider calls resumes the waiting continuation with a Result, so success
 * and failure both arrive as values rather than as thrown exceptions.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.credentials

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.WebAuthnRegistrationOperationParameters

internal class CreateCredentialCallback(
    private val continuation: CancellableContinuation<Result<WebAuthnRegistrationOperationParameters>>
) : WebAuthnOperationListener<WebAuthnRegistrationOperationParameters, CredentialException> {

    override fun onCredentialSuccess(parameters: WebAuthnRegistrationOperationParameters) =
        continuation.resume(Result.success(parameters))

    override fun onException(exception: CredentialException) =
        continuation.resume(Result.failure(exception))

}
