package se.braveto.identityserver.haapi.android.ui.widget

import android.app.Activity
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import se.braveto.identityserver.haapi.android.driver.IdsvrHaapiException
import se.braveto.identityserver.haapi.android.ui.widget.components.Button
import se.braveto.identityserver.haapi.android.ui.widget.internal.Passkeys.Flow.State
import se.braveto.identityserver.haapi.android.ui.widget.internal.Passkeys.Flow.StateEvent
import se.braveto.identityserver.haapi.android.ui.widget.internal.Passkeys.Flow.passkeysStateMachine
import se.braveto.identityserver.stubs.IdentityServerStandIn
import se.braveto.identityserver.stubs.passkeys.DevicePasskeyAuthenticator
import se.braveto.identityserver.stubs.passkeys.DevicePasskeyAuthenticator.Refusal

/** Passkeys through HaapiFlowActivity, against the identity server and device passkey authenticator stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(application = WidgetTestApplication::class)
class PasskeysFlowTest {

    private val app = RuntimeEnvironment.getApplication() as WidgetTestApplication
    private lateinit var server: IdentityServerStandIn

    @Before
    fun startStandIns() {
        // Installed before any flow in the test starts, alongside a fresh server.
        DevicePasskeyAuthenticator.install(app)
        server = app.startServer()
    }

    @After
    fun stopServer() = server.close()

    @Test
    fun `a platform passkey is registered, then signs the user in, each login ending in tokens`() {
        // Registration comes first, so the second passkeys choice finds a credential and signs in.
        register()
        val activity = choosePasskeys()
        awaitTokens(activity)
    }

    @Test
    fun `the user cancels the registration, and the options come back`() {
        // The next device request is refused as cancelled. With no passkey registered yet, that
        // request is the registration.
        DevicePasskeyAuthenticator.nextRefusal = Refusal.USER_CANCELLED
        val activity = choosePasskeys()
        // The cross-platform button shows again once the options are back.
        until("the options") { shown(activity, text(R.string.hui_webauthn_crossplatform_button_text)) }
        assertTrue(shown(activity, text(R.string.hui_webauthn_retry_message_text)))
        click(activity, text(R.string.hui_webauthn_platform_button_text))
        until("the registration") { shown(activity, text(R.string.hui_webauthn_registration_success_message)) }
    }

    @Test
    fun `the device has no passkey of the user, and says so`() {
        register()
        // A passkey exists on the server, but the device reports none for this request.
        DevicePasskeyAuthenticator.nextRefusal = Refusal.NO_CREDENTIAL
        val activity = choosePasskeys()
        until("the message") { shown(activity, text(R.string.hui_webauthn_no_credentials_message)) }
        // The retry succeeds because the refusal only applied to the request before it.
        click(activity, text(R.string.hui_webauthn_retry_button_text))
        awaitTokens(activity)
    }

    @Test
    fun `passkeys not supported end the flow with that error`() {
        // With the browser fallback off, not supported ends the flow instead of moving on.
        app.widgetConfiguration = app.widgetConfiguration.copy(usePasskeysBrowserFallback = false)
        DevicePasskeyAuthenticator.nextRefusal = Refusal.NOT_SUPPORTED
        val activity = choosePasskeys()
        until("the error") { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(text(R.string.hui_webauthn_passkeys_not_supported), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until("the end") { activity.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        // getSerializableExtra(String) is deprecated from API 33.
        @Suppress("DEPRECATION")
        val error = shadowOf(activity).resultIntent.getSerializableExtra(HaapiFlowActivity.EXTRA_THROWABLE)
        // Not supported ends with an unrecoverable error, not a cancel by the user.
        assertTrue(error is IdsvrHaapiException.Unrecoverable)
    }

    @Test
    fun `the passkeys state machine moves on the events that the fragment sends, and ignores the others`() {
        // Each walk reads the machine anew, so each starts at Init, as each engine's machine does.
        fun walk(vararg steps: Pair<StateEvent, State>) = passkeysStateMachine.run {
            // Each step fires its event, then checks the state. The message names the event, so a
            // failure shows which step went wrong.
            steps.forEach { (event, expected) -> transition(event); assertEquals("after $event", expected, state) }
        }
        // Cancelled on the platform, back to the options, then a security key that fails, and the user leaves.
        walk(StateEvent.OnPlatform to State.Platform, StateEvent.OnCancel to State.Cancel, StateEvent.OnOptions to State.Options,
            StateEvent.OnSuccess to State.Options, StateEvent.OnCrossPlatform to State.CrossPlatform,
            StateEvent.OnError to State.Error, StateEvent.OnPlatform to State.Error, StateEvent.OnInterruption to State.Interruption)
        // The server's other actions first, one of them taken; an error, and a restart.
        walk(StateEvent.OnAdditionalRegistration to State.AdditionalRegistration, StateEvent.OnAdditionalAction to State.AdditionalAction)
        // Restart from Error goes back to Init.
        walk(StateEvent.OnPlatform to State.Platform, StateEvent.OnError to State.Error, StateEvent.OnRestart to State.Init)
        // Cancelled with other actions; an unknown failure retried on the platform; success, which stays.
        walk(StateEvent.OnPlatform to State.Platform, StateEvent.OnCancel to State.Cancel,
            StateEvent.OnAdditionalRegistration to State.AdditionalRegistration, StateEvent.OnPlatform to State.Platform,
            StateEvent.OnUnknown to State.Unknown, StateEvent.OnPlatform to State.Platform, StateEvent.OnSuccess to State.Success,
            StateEvent.OnError to State.Success)
        // An unknown failure of a security key, left; passkeys not supported on either kind of authenticator,
        // the security key's after a cancel and a retry.
        walk(StateEvent.OnCrossPlatform to State.CrossPlatform, StateEvent.OnUnknown to State.Unknown,
            StateEvent.OnInterruption to State.Interruption)
        // Not supported is reached straight from the platform authenticator.
        walk(StateEvent.OnPlatform to State.Platform, StateEvent.OnPasskeysNotSupported to State.PasskeysNotSupported)
        walk(StateEvent.OnCrossPlatform to State.CrossPlatform, StateEvent.OnCancel to State.Cancel,
            StateEvent.OnCrossPlatform to State.CrossPlatform, StateEvent.OnPasskeysNotSupported to State.PasskeysNotSupported)
    }

    /** Registers a passkey of the user through the activity, which ends in tokens. */
    private fun register() {
        // After registering, the success message needs OK before the tokens come.
        val activity = choosePasskeys()
        until("the registration") { shown(activity, text(R.string.hui_webauthn_registration_success_message)) }
        click(activity, text(R.string.hui_ok))
        awaitTokens(activity)
    }

    /** Starts the flow as an app does and picks the passkeys authenticator. */
    private fun choosePasskeys(): Activity {
        // Built with no intent extras, as an app starting the flow plainly does.
        val activity = Robolectric.buildActivity(HaapiFlowActivity::class.java).setup().get()
        until("the authenticators") { shown(activity, "Passkeys") }
        click(activity, "Passkeys")
        return activity
    }

    /**
     * Texts come from the app's resources, so they match what the widget shows.
     */
    private fun text(id: Int) = app.getString(id)

    /** Clicks the widget's button, or else the text view, that shows [text]. */
    private fun click(activity: Activity, text: String) {
        // A widget Button wins over a plain text view with the same text, so a label cannot take
        // the click. Only shown views count.
        val shown = views(activity.window.decorView).filter { it.isShown }
        (shown.filterIsInstance<Button>().firstOrNull { it.text.toString() == text }
            ?: shown.first { it is TextView && it.text.toString() == text }).performClick()
    }
}
