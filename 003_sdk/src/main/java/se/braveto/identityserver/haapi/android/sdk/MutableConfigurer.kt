package se.braveto.identityserver.haapi.android.sdk

/**
 * Changes a token manager's configuration before it is built.
 */
interface MutableConfigurer : (HaapiTokenManager.MutableConfig) -> Unit
