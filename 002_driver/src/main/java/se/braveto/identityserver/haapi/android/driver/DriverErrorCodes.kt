/*
 * Groups the string error codes used across the driver as constants. The internal ones are visible
 * only within this module, and the rest are public to callers. The string value does not always
 * match the constant name, so callers should compare against the constant.
 */
package se.braveto.identityserver.haapi.android.driver

object DriverErrorCodes {
    const val PARSING_EXCEPTION = "parsing_exception"
    const val INVALID_INPUT = "invalid_input"
    internal const val USE_DPOP_NONCE = "use_dpop_nonce"
    internal const val ACCESS_DENIED = "access_denied"
    const val UNSUPPORTED_DEVICE = "unsupported_device"
    const val KEYSTORE_EXCEPTION = "keystore_exception"
    internal const val UNSUPPORTED_HAAPI_EXCEPTION = "unsupported_haapi_exception"
    const val CONTENT_TYPE = "content_type"
    const val UNEXPECTED_EXCEPTION = "unexpected_exception"
    const val UNSUPPORTED_CONFIGURATION = "unsupported_configuration_exception"
    internal const val INVALID_GRANT = "invalid_grant"
}
