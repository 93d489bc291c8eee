package se.braveto.identityserver.haapi.android.sdk.internal

import java.net.HttpURLConnection

/**
 * Retry only on 401 whose first WWW-Authenticate value asks for a DPoP nonce; a missing header
 * means no retry.
 */
private fun HttpSuccess.shouldRetry(): Boolean {
    return responseCode == HttpURLConnection.HTTP_UNAUTHORIZED &&
            headerFields["www-authenticate"]?.firstOrNull()?.contains("error=\"use_dpop_nonce\"") ?: false
}

/**
 * Null when the server sent no DPoP-Nonce header.
 */
private fun HttpSuccess.getRefreshedDPoPNonce(): String? {
    return headerFields["dpop-nonce"]?.firstOrNull()
}
