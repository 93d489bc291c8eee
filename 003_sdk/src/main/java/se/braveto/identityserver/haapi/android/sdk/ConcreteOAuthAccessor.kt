package se.braveto.identityserver.haapi.android.sdk

import kotlinx.parcelize.Parcelize

/**
 * Parcelable [OAuthAccessor] that carries an [OAuthTokenManager].
 */
@Parcelize
internal class ConcreteOAuthAccessor(
    override val oAuthTokenManager: OAuthTokenManager,
) : OAuthAccessor
