/*
 * Unchecked exception carrying a message and an optional underlying cause.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

class ModelException(msg: String, cause: Throwable? = null): RuntimeException(msg, cause)
