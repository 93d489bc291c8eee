package se.braveto.identityserver.haapi.android.ui.widget.internal

import androidx.annotation.StringRes

/**
 * Gives strings to code that must not hold a Context, such as view models.
 */
internal interface ResourcesProvider {
    /**
     * Callers pass only the resource id; the implementation holds the Context that resolves it.
     */
    fun getResString(@StringRes resId: Int): String
}
