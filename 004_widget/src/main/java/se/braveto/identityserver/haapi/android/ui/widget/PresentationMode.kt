package se.braveto.identityserver.haapi.android.ui.widget

/**
 * How the flow's activity is presented: as a modal over the app, or filling the screen.
 */
enum class PresentationMode {
    /**
     * MODAL slides the activity in and out like a bottom sheet.
     */
    MODAL,
    FULLSCREEN
}
