/*
 * Opt-in marker: calling annotated WebAuthn APIs without opting in gives a compiler warning, not
 * an error.
 */
package se.braveto.identityserver.haapi.android.sdk.util

import kotlin.RequiresOptIn

@RequiresOptIn(
    message = "This is an experimental API. It may be changed or removed in the future.",
    level = RequiresOptIn.Level.WARNING
)
@Retention(AnnotationRetention.RUNTIME)
annotation class ExperimentalWebAuthnApi
