package se.braveto.identityserver.haapi.android.sdk

/**
 * [OAuthException] thrown to propagate OAuth errors.
 *
 * @property errorDescription errorDescription
 * @property errorUri errorUri
 */
class OAuthException constructor(
    error: String,
    val errorDescription: String?,
    val errorUri: String?
) : RuntimeException(error)
