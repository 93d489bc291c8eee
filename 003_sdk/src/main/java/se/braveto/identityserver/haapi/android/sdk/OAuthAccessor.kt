package se.braveto.identityserver.haapi.android.sdk

/**
 * Represents an [HaapiManagerAccessor] which lets you access the [OAuthTokenManager].
 */
interface OAuthAccessor : HaapiManagerAccessor {

    /**
     * The token manager carried by this accessor.
     */
    val oAuthTokenManager: OAuthTokenManager
}
