package se.braveto.identityserver.haapi.android.sdk

import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.RawValue

/**
 * Parcelable [OAuthAccessor] that carries an [OAuthTokenManager].
 */
@Parcelize
internal class ConcreteOAuthAccessor(
    override val oAuthTokenManager: @RawValue OAuthTokenManager,
) : OAuthAccessor
