/*
 * Result callback. E is contravariant, so listeners for broader exception types also fit.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.credentials

internal interface WebAuthnOperationListener<P, in E> {

    fun onCredentialSuccess(parameters: P)

    fun onException(exception: E)

}
