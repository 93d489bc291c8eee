package se.braveto.identityserver.haapi.android.ui.widget.components

/**
 * A view that can show that the action it started is still running.
 */
interface ViewLoadable {
    /**
     * Whether the action started by this view is still running.
     */
    val isLoading: Boolean

    fun startLoading()

    fun stopLoading()
}
