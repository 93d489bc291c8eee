/*
 * Holds the status, headers, content type and body text of a response, including error statuses.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

internal data class HttpSuccess(
    val responseCode: Int,
    val headerFields: Map<String, List<String>>,
    val contentType: String,
    val response: String,
)
