package se.braveto.identityserver.haapi.android.ui.widget

import android.app.Application
import java.security.Security
import java.util.UUID
import se.braveto.identityserver.haapi.android.ui.widget.models.DataMappersFactory
import se.braveto.identityserver.haapi.android.ui.widget.models.HaapiDataMappersFactory
import se.braveto.identityserver.stubs.IdentityServerStandIn
import se.braveto.identityserver.stubs.keystore.AndroidKeyStoreStandIn

/**
 * The app of the widget's tests (`@Config(application = WidgetTestApplication::class)`). A test calls [startServer]
 * before the activity starts: it runs an identity server stand-in, with the device key store stand-in registered,
 * and configures the secret client against it; the test closes the server.
 */
class WidgetTestApplication : Application(), HaapiUIWidgetApplication {

    /**
     * Reading this before startServer throws UninitializedPropertyAccessException.
     */
    override lateinit var widgetConfiguration: WidgetConfiguration

    @OptIn(ExperimentalHaapiApi::class)
    override lateinit var dataMappersFactory: DataMappersFactory

    fun startServer(
        settings: IdentityServerStandIn.Settings = IdentityServerStandIn.Settings(),
        configure: WidgetConfiguration.Builder.() -> Unit = {}
    ): IdentityServerStandIn {
        // The provider is registered once per JVM; later calls find it by name.
        if (Security.getProvider(AndroidKeyStoreStandIn.NAME) == null) {
            Security.addProvider(AndroidKeyStoreStandIn())
        }
        val server = IdentityServerStandIn(settings).start()
        // A random key store alias per server keeps keys from earlier tests apart. configure runs
        // last, so a test can override any default set here.
        widgetConfiguration = WidgetConfiguration.Builder(
            IdentityServerStandIn.SECRET_CLIENT, server.baseUri(), server.tokenEndpoint(),
            server.authorizationEndpoint(), REDIRECT_URI
        )
            .setClientAuthenticationMethod(WidgetConfiguration.ClientAuthenticationMethod.Secret(IdentityServerStandIn.CLIENT_SECRET))
            .setShouldConfirmInterruptionFlow(false)
            .setKeyStoreAlias("widget-test-" + UUID.randomUUID())
            .apply(configure)
            .build()
        // The mappers are built from the final configuration, so their polling duration and
        // browser choice match it.
        @OptIn(ExperimentalHaapiApi::class)
        dataMappersFactory = HaapiDataMappersFactory(
            REDIRECT_URI, widgetConfiguration.autoPollingDuration, widgetConfiguration.useDefaultExternalBrowser
        )
        return server
    }

    companion object {
        const val REDIRECT_URI = "app://haapi"
    }
}
