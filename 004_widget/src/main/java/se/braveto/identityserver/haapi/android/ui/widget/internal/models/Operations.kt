package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import se.braveto.identityserver.haapi.android.sdk.models.actions.Action

/**
 * Credential type string expected for WebAuthn keys.
 */
private const val WEBAUTHN_KEY_TYPE = "public-key"

/**
 * True when [action] is not one of [actions], so it is not offered twice.
 */
internal fun doesNotContainAction(actions: List<Action.Form>, action: Action.Form): Boolean =
    !actions.contains(action)

/**
 * True unless [action] posts to an absolute web address, which only a browser can follow; HAAPI
 * actions have hrefs relative to the server.
 */
internal fun isNotActionForBrowser(action: Action.Form): Boolean =
    !action.model.href.startsWith("http", ignoreCase = true)
