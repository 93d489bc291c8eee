/*
 * Holds the provider name of Android's platform key store.
 */
package se.braveto.identityserver.haapi.android.driver.internal

private const val ANDROID_KEYSTORE = "AndroidKeyStore"
