/*
 * Holds the two warning texts that InternalLogger writes while sensitive values are logged
 * unmasked.
 */
@file:JvmName("InternalLoggerKt")

package se.braveto.identityserver.haapi.android.driver.internal

internal const val SENSITIVE_DATA_WARNING =
    "***** SENSITIVE VALUES ARE UNMASKED *****"
internal const val SENSITIVE_DATA_RELEASE_WARNING =
    "***** HaapiLogger.isSensitiveValueMasked must be set to true in `release` mode. *****"
