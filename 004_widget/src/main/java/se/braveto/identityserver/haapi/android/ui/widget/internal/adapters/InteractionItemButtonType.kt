package se.braveto.identityserver.haapi.android.ui.widget.internal.adapters

/**
 * The style a button item is drawn with: the main action, a secondary one, or a text-only link.
 */
enum class InteractionItemButtonType {
    /**
     * The adapter maps each constant to its own button style attribute, so a new constant needs a
     * style there.
     */
    PRIMARY,
    SECONDARY,
    TEXT
}
