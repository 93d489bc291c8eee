package se.braveto.identityserver.haapi.android.ui.widget.internal.models

/**
 * Credential type string expected for WebAuthn keys.
 */
private const val WEBAUTHN_KEY_TYPE = "public-key"
