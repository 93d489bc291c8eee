/*
 * Holds an access token string, its proof token string and an optional nonce.
 */
package se.braveto.identityserver.haapi.android.driver

data class DpopAccessAndProofTokens(val accessTokenString: String, val proofTokenString: String, val dpopNonce: String?)
