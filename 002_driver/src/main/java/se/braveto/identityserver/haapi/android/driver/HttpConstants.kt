/*
 * Groups HTTP header names and media-type strings as constants, nested by kind. Every constant is
 * internal, so only code in this module can reference them.
 */
package se.braveto.identityserver.haapi.android.driver

object HttpConstants {

    object Headers {
        internal const val ACCEPT = "Accept"
        internal const val AUTHORIZATION = "Authorization"
        internal const val CONTENT_TYPE = "Content-Type"
        internal const val DPOP = "DPoP"
        internal const val SESSION_ID = "Session-Id"
        internal const val SET_SESSION_ID = "Set-Session-Id"
        /**
         * HTTP treats header names as case-insensitive, so this lowercase spelling names the same
         * header as any other casing.
         */
        internal const val DPOP_NONCE = "dpop-nonce"
        internal const val WWW_AUTHENTICATE = "Www-Authenticate"
        internal const val CLIENT_INFO = "Client-Info"
        internal const val RETRY_AFTER = "Retry-After"
    }

    object MimeTypes {
        internal const val HAAPI = "application/vnd.auth+json"
        internal const val JSON = "application/json"
        internal const val X_WWW_FORM_URL_ENCODED =
            "application/x-www-form-urlencoded"
    }
}
