package se.braveto.identityserver.haapi.android.driver.internal

import se.braveto.identityserver.haapi.android.driver.HaapiLogger

/**
 * The list of internal follow up tags used for debugging.
 */
internal enum class DriverFollowUpTag : HaapiLogger.FollowUpTag {
    /**
     * Each tag's name is used as-is for debugging, so renaming a constant changes the emitted tag.
     */
    HAAPI_DRIVER_ATTESTATION, HAAPI_DRIVER_DCR, HAAPI_DRIVER_FLOW, HAAPI_DRIVER_HTTP, HAAPI_DRIVER_STORAGE, HAAPI_DRIVER_KEYSTORE;

    /**
     * @return the `tagName` of the tag used for debugging
     */
    override fun tagName(): String {
        return name
    }
}
