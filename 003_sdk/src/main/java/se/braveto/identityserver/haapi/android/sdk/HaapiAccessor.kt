package se.braveto.identityserver.haapi.android.sdk

/**
 * An interface giving access to the H-API and OAuth Token components.
 */
interface HaapiAccessor {
    /**
     * Read-only properties, so an implementation decides whether the same instance is returned.
     */
    val haapiManager: HaapiManager
    val oAuthTokenManager: OAuthTokenManager
}
