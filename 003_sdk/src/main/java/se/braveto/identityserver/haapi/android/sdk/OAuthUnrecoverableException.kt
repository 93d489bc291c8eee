/*
 * Wraps an OAuth error code, with its optional description and URI, in an unrecoverable HAAPI
 * exception whose action is always IntrospectCause and whose cause is always null.
 */
package se.braveto.identityserver.haapi.android.sdk

import kotlinx.parcelize.Parcelize
import se.braveto.identityserver.haapi.android.driver.IdsvrHaapiException
import se.braveto.identityserver.haapi.android.driver.UnrecoverableAction

/**
 * Parcelize writes only the three constructor properties; the action, message and null cause
 * passed to the superclass are fixed, so they are rebuilt when the object is unparcelled.
 */
@Parcelize
data class OAuthUnrecoverableException internal constructor(
    val errorUri: String?,
    override val error: String,
    override val errorDescription: String?,
) : IdsvrHaapiException.Unrecoverable(
    action = UnrecoverableAction.IntrospectCause,
    error = error,
    errorDescription = errorDescription,
    message = "Check the `error`, `errorDescription` and `errorUri` to understand the cause.",
    cause = null
)
