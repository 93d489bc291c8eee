/*
 * Token kinds, each with the token_type_hint value it sends when revoking.
 */
package se.braveto.identityserver.haapi.android.sdk

internal enum class OAuthTokenType(val hint: String) {
    AccessToken("access_token"),
    RefreshToken("refresh_token")
}
