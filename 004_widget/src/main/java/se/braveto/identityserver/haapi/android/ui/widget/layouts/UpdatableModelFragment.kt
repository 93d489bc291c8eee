package se.braveto.identityserver.haapi.android.ui.widget.layouts

import se.braveto.identityserver.haapi.android.ui.widget.models.UIModel

/**
 * A fragment that takes the next model of its kind in place, instead of being replaced.
 */
interface UpdatableModelFragment<T : UIModel> {
    /**
     * Called with a model of the same kind, which this fragment then shows in place.
     */
    fun update(model: T)
}
