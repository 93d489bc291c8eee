/*
 * Stores the given HaapiManager and OAuthTokenManager unchanged and exposes both through
 * HaapiAccessor.
 */
package se.braveto.identityserver.haapi.android.sdk

@InternalSdkApi
internal class ConcreteHaapiAccessor(override val haapiManager: HaapiManager,
                                     override val oAuthTokenManager: OAuthTokenManager) : HaapiAccessor
