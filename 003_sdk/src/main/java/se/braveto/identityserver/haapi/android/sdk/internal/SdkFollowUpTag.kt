/*
 * Logger follow-up tags whose tagName is the constant's own name, so renaming a constant changes
 * its logged tag.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

import se.braveto.identityserver.haapi.android.driver.HaapiLogger.FollowUpTag

internal enum class SdkFollowUpTag: FollowUpTag {
    HAAPI_SDK_FLOW,
    HAAPI_SDK_HTTP,
    HAAPI_SDK_DCR,
    HAAPI_SDK_OAUTH,
    HAAPI_SDK_TEST;

    override fun tagName(): String {
        return name
    }
}
