package se.braveto.identityserver.haapi.android.ui.widget

/**
 * How an authenticator selection is shown: as a list of buttons, or as tabs holding each
 * authenticator's own form.
 */
enum class AuthenticatorSelectionPresentation {
    /**
     * Each authenticator is a button that moves on to its own form.
     */
    LIST,
    TABS
}
