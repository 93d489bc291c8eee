/*
 * Turns a token response into one of two models. The success fields are copied one to one into
 * OauthModelToken, and the error code and description go into OauthModelError.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import se.braveto.identityserver.haapi.android.sdk.models.oauth.ErrorTokenResponse
import se.braveto.identityserver.haapi.android.sdk.models.oauth.SuccessfulTokenResponse
import se.braveto.identityserver.haapi.android.sdk.models.oauth.TokenResponse
import se.braveto.identityserver.haapi.android.ui.widget.models.OauthModel

/**
 * Maps the token endpoint's answer to the [OauthModel] handed back to the app.
 */
internal class OauthDataMapperFacade : Mapper<TokenResponse, OauthModel> {

    /**
     * Any TokenResponse subtype other than these two reaches the else branch and throws
     * IllegalStateException. A new subtype must get its own branch here before it can be mapped.
     */
    @Throws(IllegalStateException::class)
    override fun map(input: TokenResponse): OauthModel = when (input) {
        is SuccessfulTokenResponse -> OauthModelToken(
            input.accessToken,
            input.tokenType,
            input.scope,
            input.expiresIn,
            input.refreshToken,
            input.idToken
        )

        // The token endpoint's error answer carries no error_uri.
        is ErrorTokenResponse -> OauthModelError(input.error, input.errorDescription, null)

        else -> throw IllegalStateException("$input cannot be mapped to an OauthModel.")
    }
}
