/*
 * Tags that mark HaapiLogger entries from the UI widget by area, each reporting its enum constant
 * name as its tag name.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal

import se.braveto.identityserver.haapi.android.driver.HaapiLogger

internal enum class UIWidgetFollowUpTag : HaapiLogger.FollowUpTag {
    HAAPI_UI_COMPONENT, HAAPI_UI_DATA, HAAPI_UI_FLOW, HAAPI_UI_FLOW_FRAGMENT, HAAPI_UI_MAPPING, HAAPI_UI_TEST, HAAPI_UI_CREDENTIAL;

    override fun tagName() = name
}
