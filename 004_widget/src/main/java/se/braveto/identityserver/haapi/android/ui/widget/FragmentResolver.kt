package se.braveto.identityserver.haapi.android.ui.widget

import se.braveto.identityserver.haapi.android.ui.widget.layouts.HaapiFlowFragment
import se.braveto.identityserver.haapi.android.ui.widget.models.UIModel

/**
 * Picks the fragment that shows a UI model. By default, the widget's own fragments from [HaapiFlowFragmentResolver].
 */
interface FragmentResolver {
    /**
     * Every model goes to the widget's own fragments unless an implementation overrides this
     * method.
     */
    @OptIn(ExperimentalHaapiApi::class)
    fun <T : UIModel> getFragment(uiModel: T): HaapiFlowFragment<T> = HaapiFlowFragmentResolver().getFragment(uiModel)
}
