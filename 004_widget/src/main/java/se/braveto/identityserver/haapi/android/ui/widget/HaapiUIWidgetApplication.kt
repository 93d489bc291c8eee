package se.braveto.identityserver.haapi.android.ui.widget

import se.braveto.identityserver.haapi.android.ui.widget.models.DataMappersFactory

/**
 * Implemented by the app's Application: [HaapiFlowActivity] and its fragments read the widget configuration and
 * the data mappers from it.
 */
interface HaapiUIWidgetApplication {
    /**
     * Read in HaapiFlowActivity.onCreate, before any step is shown.
     */
    val widgetConfiguration: WidgetConfiguration

    @OptIn(ExperimentalHaapiApi::class)
    val dataMappersFactory: DataMappersFactory
}
