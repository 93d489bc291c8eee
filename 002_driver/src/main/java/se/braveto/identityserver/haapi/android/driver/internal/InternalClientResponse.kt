/*
 * Captures one HTTP response; its DPoP nonce is read from the headers once, when built.
 */
package se.braveto.identityserver.haapi.android.driver.internal

internal data class InternalClientResponse(
    val responseCode: Int,
    val headerFields: Map<String, List<String>>,
    val contentType: String?,
    val response: String
) {
    val dpopNonce = headerFields.dpopNonce()
}
