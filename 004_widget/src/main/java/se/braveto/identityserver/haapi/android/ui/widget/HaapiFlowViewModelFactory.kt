/*
 * Builds HaapiFlowViewModel instances for a ViewModelProvider. Every secondary constructor ends in
 * the primary one, taking the widget configuration and data mappers from a
 * HaapiUIWidgetApplication when one is given, and using a new InjectedDispatchers when none is
 * passed. The single-argument constructor casts the Application itself, so it throws
 * ClassCastException when the app is not a HaapiUIWidgetApplication. create hands the stored
 * values, plus a SavedStateHandle built from the creation extras, to the view model.
 */
package se.braveto.identityserver.haapi.android.ui.widget

import android.app.Application

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras

import se.braveto.identityserver.haapi.android.ui.widget.internal.InjectedDispatchers
import se.braveto.identityserver.haapi.android.ui.widget.models.DataMappersFactory

/**
 * Provides creation for the [HaapiFlowViewModel]
 */
@StabilityInferred(parameters = 0)
class HaapiFlowViewModelFactory(private val app: Application,
                                private val widgetConfiguration: WidgetConfiguration,
                                private val dataMappersFactory: DataMappersFactory,
                                private val injectedDispatchers: InjectedDispatchers) : ViewModelProvider.Factory {
    /* Use default InjectedDispatchers */
    constructor(app: Application, widgetConfiguration: WidgetConfiguration, dataMappersFactory: DataMappersFactory) :
            this(app, widgetConfiguration, dataMappersFactory, InjectedDispatchers())

    /* Use default InjectedDispatchers */
    constructor(app: Application) : this(
        app,
        widgetConfiguration = (app as HaapiUIWidgetApplication).widgetConfiguration,
        dataMappersFactory = (app as HaapiUIWidgetApplication).dataMappersFactory,
        InjectedDispatchers())

    /* Use default InjectedDispatchers */
    constructor(app: Application, haapiUIWidgetApplication: HaapiUIWidgetApplication) :
            this(app, haapiUIWidgetApplication, InjectedDispatchers())

    /**
     * Creates the factory given a [Application], [HaapiUIWidgetApplication]
     * and an [InjectedDispatchers]
     */
    constructor(app: Application, haapiUIWidgetApplication: HaapiUIWidgetApplication, injectedDispatchers: InjectedDispatchers) :
            this(app, haapiUIWidgetApplication.widgetConfiguration,
                haapiUIWidgetApplication.dataMappersFactory, injectedDispatchers)

    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras) : T {
        // Kotlin's assert only checks when JVM assertions are enabled, so in other runs creation
        // goes on even if the app is not a HaapiUIWidgetApplication.
        assert(app is HaapiUIWidgetApplication)

        // This is true when modelClass is HaapiFlowViewModel or one of its supertypes, such as
        // ViewModel itself, so the new instance always fits T.
        if (modelClass.isAssignableFrom(HaapiFlowViewModel::class.java)) {
            // The cast is confirmed by the if
            @Suppress("UNCHECKED_CAST")
            return HaapiFlowViewModel(app, widgetConfiguration, dataMappersFactory, injectedDispatchers, extras.createSavedStateHandle()) as T
        }

        // Any other class, including a subclass of HaapiFlowViewModel or an unrelated view model,
        // ends here.
        throw IllegalArgumentException("Unknown ViewModel class $modelClass")
    }
}
