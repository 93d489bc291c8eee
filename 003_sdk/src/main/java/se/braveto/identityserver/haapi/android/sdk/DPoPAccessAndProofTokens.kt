/*
 * Pairs an access token string with its proof token string, compared and copied by value as a data
 * class.
 */
package se.braveto.identityserver.haapi.android.sdk

data class DPoPAccessAndProofTokens(val accessTokenString: String, val proofTokenString: String)
