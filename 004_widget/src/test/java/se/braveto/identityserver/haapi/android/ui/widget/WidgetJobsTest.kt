package se.braveto.identityserver.haapi.android.ui.widget

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import se.braveto.identityserver.haapi.android.driver.ClientAuthenticationMethodConfiguration
import se.braveto.identityserver.haapi.android.sdk.HaapiManager
import se.braveto.identityserver.haapi.android.sdk.models.AuthenticatorSelectorStep
import se.braveto.identityserver.haapi.android.sdk.models.InteractiveFormStep
import se.braveto.identityserver.haapi.android.sdk.models.OAuthAuthorizationResponseStep
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.sdk.models.oauth.TokenResponse
import se.braveto.identityserver.haapi.android.ui.widget.components.ExpandableInfoView
import se.braveto.identityserver.haapi.android.ui.widget.layouts.AuthenticatorTabsFragment
import se.braveto.identityserver.haapi.android.ui.widget.layouts.BankIdFragment
import se.braveto.identityserver.haapi.android.ui.widget.layouts.HaapiFlowFragment
import se.braveto.identityserver.haapi.android.ui.widget.layouts.PollingFragment
import se.braveto.identityserver.haapi.android.ui.widget.layouts.SelectorFragment
import se.braveto.identityserver.haapi.android.ui.widget.models.HaapiDataMappersFactory
import se.braveto.identityserver.haapi.android.ui.widget.models.OauthModel
import se.braveto.identityserver.haapi.android.ui.widget.models.SelectorModel
import se.braveto.identityserver.stubs.IdentityServerStandIn
import se.braveto.identityserver.stubs.IdentityServerStandIn.CLIENT_SECRET
import se.braveto.identityserver.stubs.IdentityServerStandIn.PASSWORD
import se.braveto.identityserver.stubs.IdentityServerStandIn.SECRET_CLIENT
import se.braveto.identityserver.stubs.IdentityServerStandIn.USER_NAME

/** Polling, BankID, tabs, client operations, token calls and customisation, against the identity server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = WidgetTestApplication::class)
class WidgetJobsTest {

    /**
     * The runner builds the application named in Config, so this cast holds in every test of the
     * class.
     */
    private val app = RuntimeEnvironment.getApplication() as WidgetTestApplication
    private val settings = IdentityServerStandIn.Settings()
    /**
     * Stays null until start runs, so a test that fails before its server starts leaves nothing to
     * close.
     */
    private var server: IdentityServerStandIn? = null

    @After
    fun stopServer() {
        server?.close()
    }

    @Test
    fun `polling goes past unchanged polls to tokens, and a cancel brings the authenticators back`() {
        settings.pendingPolls = 3
        // Short auto-polling keeps the three pending polls within a test's time.
        start { setAutoPollingDuration(Duration.ofMillis(200)) }
        val activity = flow().get()
        click(activity, "E-mail link")
        // Cancelled between two polls: the failed step submits its action, which shows the authenticators.
        until("a poll") { fragment(activity) is PollingFragment && viewModel(activity).isLoading.value == false }
        click(activity, "Cancel")
        until("the authenticators") { fragment(activity) is SelectorFragment }
        click(activity, "E-mail link")
        // The polling fragment's main button only shows once polling has ended; its click carries
        // the flow on to tokens.
        until("the end of polling") { shown(activity, R.id.hui_fragment_polling_main_button) }
        activity.findViewById<View>(R.id.hui_fragment_polling_main_button).performClick()
        awaitTokens(activity)
    }

    @Test
    fun `BankID is launched once and polls to tokens, and when no app takes it the QR code shows`() {
        settings.pendingPolls = 2
        start { setAutoPollingDuration(Duration.ofMillis(200)) }
        val activity = flow().get()
        click(activity, "BankID")
        until("the BankID fragment") { fragment(activity) is BankIdFragment }
        // nextStartedActivity takes the oldest started intent off the shadow's queue, here the
        // BankID launch.
        val launched = shadowOf(activity).nextStartedActivity
        assertEquals("bankid", launched.data!!.scheme)
        assertTrue(launched.data!!.getQueryParameter("autostarttoken")!!.isNotEmpty())
        until("the end of polling") { shown(activity, R.id.hui_fragment_polling_main_button) }
        // Each poll brought the operation again: it updated the fragment and launched nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
        activity.findViewById<View>(R.id.hui_fragment_polling_main_button).performClick()
        awaitTokens(activity)

        // From here a started intent that no activity resolves throws ActivityNotFoundException;
        // nothing resolves the bankid URI, so the second flow's launch fails and the QR code is
        // shown instead.
        shadowOf(app).checkActivities(true)
        val controller = flow()
        click(controller.get(), "BankID")
        // The QR code counts as shown once an ImageView in the links list is visible and holds a
        // bitmap.
        until("the QR code") {
            fragment(controller.get()) is BankIdFragment && views(controller.get().findViewById(R.id.hui_fragment_polling_links_recycler_view))
                .any { it is ImageView && it.isShown && (it.drawable as? BitmapDrawable)?.bitmap != null }
        }
        assertTrue(views(controller.get().window.decorView).any { it is ExpandableInfoView && it.isShown })
        // The second activity is taken down here, since the test itself built it.
        controller.pause().stop().destroy()
    }

    @Test
    fun `authenticators as tabs, the first tab loads its form, whose submit ends in tokens`() {
        // With tabs, the first tab's form loads without a click; its two inputs are the user name
        // and the password.
        start { setAuthenticationSelectionPresentation(AuthenticatorSelectionPresentation.TABS) }
        val activity = flow().get()
        until("the form of the first tab") { fragment(activity) is AuthenticatorTabsFragment && inputs(activity).size == 2 }
        login(activity)
        awaitTokens(activity)
    }

    @Test
    fun `an operation that no app takes shows its error form, and the external browser's redirect continues the flow`() {
        start()
        val controller = flow()
        val activity = controller.get()
        click(activity, "Sign in with another app")
        // The operation's failure shows an error form whose action leads back to the
        // authenticators.
        until("the error form") { shown(activity, "Choose another method") }
        click(activity, "Choose another method")
        until("the authenticators") { shown(activity, "Sign in with a browser") }
        click(activity, "Sign in with a browser")
        // until hands back the intent as soon as one has been started.
        val page = until("the browser") { shadowOf(activity).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals(WidgetTestApplication.REDIRECT_URI, page.data!!.getQueryParameter("redirect_uri"))
        // The browser's page signs the user in and sends the user back to the app's redirect URI.
        val browser = URL(page.data.toString()).openConnection() as HttpURLConnection
        browser.instanceFollowRedirects = false
        // Delivered to the running activity as the browser's return would be; the activity reads
        // the redirect and goes on to tokens.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location"))))
        awaitTokens(activity)
    }

    @Test
    fun `tokens are fetched and refreshed with additional parameters, the refresh after the flow closed`() {
        // The client is allowed profile and email, so the provider's three scopes below are all
        // granted.
        settings.client(SECRET_CLIENT).scope += " profile email"
        start { setOauthAuthorizationParamsProvider { WidgetConfiguration.OAuthAuthorizationParams(listOf("openid", "profile", "email")) } }
        // A plain ComponentActivity owns the view model, so the view model is driven with no flow
        // activity or fragment.
        val owner = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val viewModel = ViewModelProvider(owner, HaapiFlowViewModelFactory(app))[HaapiFlowViewModel::class.java]
        viewModel.start()
        // Waits for the first UI model, so the flow has started before the token calls.
        until("the flow") { viewModel.liveUIModel.value != null }

        // The code comes from a login the widget does not see; the extra scope parameter narrows
        // the token to openid profile.
        viewModel.fetchAccessToken(authorizationCode(), mapOf("scope" to "openid profile"))
        val fetched = until("the tokens") { viewModel.liveOauthModel.value as? OauthModel.Token }
        assertEquals("openid profile", fetched.scope)

        // Closed first, so the refresh below runs after the flow has closed.
        viewModel.close()
        viewModel.refreshAccessToken(fetched.refreshToken!!, mapOf("scope" to "openid"))
        // liveOauthModel still holds the first token until the refresh posts a new one, hence the
        // identity check.
        val refreshed = until("the refreshed tokens") { (viewModel.liveOauthModel.value as? OauthModel.Token)?.takeIf { it !== fetched } }
        assertEquals("openid", refreshed.scope)
        assertTrue(refreshed.accessToken != fetched.accessToken)
    }

    @Test
    fun `the app's fragment and data mappers are used, its token mapping included`() {
        start()
        val mappers = AppDataMappersFactory()
        // Set after start, because startServer replaces the application's data mappers.
        app.dataMappersFactory = mappers
        val activity = Robolectric.buildActivity(AppFlowActivity::class.java).setup().get()
        until("the app's selector") { fragment(activity) is AppSelectorFragment }
        click(activity, "Username and password")
        until("the form") { inputs(activity).size == 2 }
        login(activity)
        val token = awaitTokens(activity)
        // single fails unless exactly one token response was mapped; the activity's tokens must be
        // that mapped model.
        assertEquals((mappers.tokens.single() as OauthModel.Token).accessToken, token.accessToken)
    }

    /** An app's flow activity with its own fragment for the authenticator selection. */
    class AppFlowActivity : HaapiFlowActivity() {
        /**
         * Only the selector model is sent to the app's fragment, with its arguments built the way
         * the widget's fragments take them.
         */
        @OptIn(ExperimentalHaapiApi::class)
        override val fragmentResolver: FragmentResolver = HaapiFlowFragmentResolver.Builder()
            .customize(SelectorModel::class.java) { AppSelectorFragment().apply { arguments = HaapiFlowFragment.uiModelBundle(it) } }
            .build()

        override fun onCreate(savedInstanceState: Bundle?) {
            // Not declared in the widget's manifest, so it takes the widget's theme here.
            setTheme(R.style.Theme_Haapi_Ui_Widget_BaseTheme)
            super.onCreate(savedInstanceState)
        }
    }

    /**
     * A subclass with no members, so the test can tell by its type that the app's fragment is the
     * one shown.
     */
    class AppSelectorFragment : SelectorFragment()

    /** The app's data mappers: the widget's, keeping each token model that it maps. */
    @OptIn(ExperimentalHaapiApi::class)
    class AppDataMappersFactory : HaapiDataMappersFactory(WidgetTestApplication.REDIRECT_URI, Duration.ofSeconds(1), false) {
        /**
         * Each model that the mapping returns is added here, in order.
         */
        val tokens = mutableListOf<OauthModel>()

        override val mapTokenResponseToOAuth: (TokenResponse) -> OauthModel
            get() {
                // The widget's own mapping does the work; the lambda returned adds each result to
                // tokens before handing it back.
                val map = super.mapTokenResponseToOAuth
                return { response -> map(response).also { tokens += it } }
            }
    }

    private fun start(configure: WidgetConfiguration.Builder.() -> Unit = {}) {
        // Keeps the server for the After method to close.
        server = app.startServer(settings, configure)
    }

    /**
     * Builds and sets up the activity, then waits until a fragment fills the flow's container.
     */
    private fun flow(): ActivityController<HaapiFlowActivity> =
        Robolectric.buildActivity(HaapiFlowActivity::class.java).setup().also { controller ->
            until<Boolean>("the authenticators") { fragment(controller.get()) != null }
        }

    /** A code of the user, from a login of the configured client that the widget does not see. */
    private fun authorizationCode(): String =
        HaapiManager(
            app.widgetConfiguration.haapiConfiguration.copy(keyStoreAlias = "code-" + app.widgetConfiguration.haapiConfiguration.keyStoreAlias),
            ClientAuthenticationMethodConfiguration.Secret(CLIENT_SECRET)
        ).use {
            // A separate manager, with its own key store alias, logs in as the secret client: the
            // first html-form authenticator, then the first form action with the user's name and
            // password, whose response carries the code; use closes the manager.
            runBlocking {
                val selector = it.start() as AuthenticatorSelectorStep
                val form = it.submitForm(selector.authenticators.first { it.type == "html-form" }.action.model, emptyMap())
                val login = (form as InteractiveFormStep).actions.filterIsInstance<Action.Form>().first().model
                (it.submitForm(login, mapOf("userName" to USER_NAME, "password" to PASSWORD)) as OAuthAuthorizationResponseStep).properties.code
            }
        }

    private fun fragment(activity: Activity): Fragment? = (activity as HaapiFlowActivity).supportFragmentManager
        .findFragmentById(R.id.hui_activity_haapi_flow_fragment_container)

    /**
     * False when no view has that id as well as when the view is hidden.
     */
    private fun shown(activity: Activity, id: Int) = activity.findViewById<View>(id)?.isShown == true
}
