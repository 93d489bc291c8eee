/*
 * Sealed, unchecked exception base carrying a message and an optional cause, with subclasses
 * limited to this package and module.
 */
package se.braveto.identityserver.haapi.android.sdk

sealed class HaapiException(msg: String, cause: Throwable? = null) : RuntimeException(msg, cause)
