/*
 * Drives HaapiFlowActivity under Robolectric against a local server that each test starts through
 * app.startServer, and stopServer closes it afterwards. flow() builds the activity and waits for
 * the authenticator list. passwordForm then picks "Username and password" and waits for the
 * two-input form. The tests click buttons and type into inputs by their shown text, then wait with
 * until for the screen or the activity's result to change.
 */
package se.braveto.identityserver.haapi.android.ui.widget

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.text.method.PasswordTransformationMethod
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import se.braveto.identityserver.stubs.IdentityServerStandIn
import se.braveto.identityserver.stubs.IdentityServerStandIn.PASSWORD
import se.braveto.identityserver.stubs.IdentityServerStandIn.USER_NAME

/** The username/password login through HaapiFlowActivity, against the identity server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = WidgetTestApplication::class)
class LoginFlowTest {

    private val app = RuntimeEnvironment.getApplication() as WidgetTestApplication
    /**
     * Nullable, so stopServer also works when a test fails before its server starts.
     */
    private var server: IdentityServerStandIn? = null

    @After
    fun stopServer() {
        // Runs after every test, failed or not, so that no server outlives its test.
        server?.close()
    }

    @Test
    fun `the user picks the password form, a wrong password shows the problem, the right one returns the tokens`() {
        server = app.startServer()
        val activity = passwordForm(flow())
        // A wrong password must keep the activity open and show the problem on the form.
        login(activity, USER_NAME, "wrong")
        until("the problem") { shown(activity, "The username or password is incorrect") }
        // Index 1 is the password input, given the tree order of inputs.
        assertTrue("the password is masked", inputs(activity)[1]._textInputEditText.transformationMethod is PasswordTransformationMethod)
        // The same form accepts a second attempt once the problem has been shown.
        login(activity, USER_NAME, PASSWORD)
        awaitTokens(activity)
    }

    @Test
    fun `an empty user name is marked at its field only`() {
        server = app.startServer()
        val activity = passwordForm(flow())
        // An empty user name should come back as a field error rather than as a general problem.
        login(activity, "", PASSWORD)
        // The inputs are bound again when the problem comes, so they are looked up each time.
        until("the field error") { inputs(activity).first().let { it._titleTextView.currentTextColor == it.errorColor } }
        // The password input's title keeps its normal color, so only the user name is marked.
        assertNotEquals(inputs(activity)[1].errorColor, inputs(activity)[1]._titleTextView.currentTextColor)
        // A field error must not end the flow.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun `a link is followed, and the continue-same answer to its form merges into a form that goes on`() {
        server = app.startServer()
        val activity = passwordForm(flow())
        click(activity, "Forgot your password?")
        // The forgot-password form has a single input, which tells it apart from the two-input
        // password form.
        until("the forgot-password form") { inputs(activity).size == 1 }
        inputs(activity).single().inputText = USER_NAME
        click(activity, "Send")
        // The answer's message and the earlier form's heading must show together, which shows the
        // two forms were merged.
        until("the merged form") { shown(activity, "If the account exists, an e-mail with instructions has been sent") }
        assertTrue(shown(activity, "Enter your username to get a new password"))
        click(activity, "Continue to login")
        // The merged form's button leads back to the two-input password form.
        until("the password form") { inputs(activity).size == 2 }
    }

    @Test
    fun `back press leaves at once, or after the user confirms when the configuration asks so`() {
        server = app.startServer()
        val direct = flow().get()
        direct.onBackPressedDispatcher.onBackPressed()
        assertTrue(direct.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(direct).resultCode)
        // The first server is closed here, because the field holds only one server and stopServer
        // will close the second.
        server?.close()

        // This server's configuration makes a back press ask the user before the flow is left.
        server = app.startServer { setShouldConfirmInterruptionFlow(true) }
        val confirmed = flow().get()
        confirmed.onBackPressedDispatcher.onBackPressed()
        // The negative button means stay, so the activity must keep running.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Runs the queued main-looper tasks, so that the dialog's choice takes effect before the
        // assertion.
        idle()
        assertFalse(confirmed.isFinishing)
        confirmed.onBackPressedDispatcher.onBackPressed()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(confirmed.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(confirmed).resultCode)
        // Leaving by a back press sets RESULT_CANCELED with no result intent.
        assertNull(shadowOf(confirmed).resultIntent)
    }

    @Test
    fun `an unreachable server ends the flow, after its error shows, with RESULT_CANCELED and the error`() {
        // The server is started and closed at once, so the flow's first request finds nothing
        // listening.
        server = app.startServer().also { it.close() }
        // flow() is not used here because no authenticator list would ever appear.
        val activity = Robolectric.buildActivity(HaapiFlowActivity::class.java).setup().get()
        // The value is null while no dialog exists, and false while the dialog is not yet showing.
        until("the error") { ShadowDialog.getLatestDialog()?.isShowing }
        // The activity stays open until the user dismisses the error.
        assertFalse(activity.isFinishing)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertTrue(shadowOf(activity).resultIntent.hasExtra(HaapiFlowActivity.EXTRA_THROWABLE))
    }

    @Test
    fun `the flow starts once across recreation, and a flow left unfinished lets the next one start`() {
        server = app.startServer()
        val controller = flow()
        passwordForm(controller)
        // The accessor is captured before recreation, to compare it with the one after.
        val accessor = viewModel(controller.get()).accessor
        controller.recreate()
        idle()
        // The same accessor after recreate shows that the ViewModel survived and the flow was not
        // started again.
        assertSame(accessor, viewModel(controller.get()).accessor)
        assertEquals(2, inputs(controller.get()).size)
        // Destroying the activity without finishing the flow must not block the next flow.
        controller.pause().stop().destroy()

        // A fresh activity must start its own flow and reach the tokens.
        val next = passwordForm(flow())
        login(next, USER_NAME, PASSWORD)
        until("the tokens") { next.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(next).resultCode)
    }

    /**
     * setup() takes the activity to resumed. The explicit Boolean type lets until accept a
     * condition that may be false.
     */
    private fun flow(): ActivityController<HaapiFlowActivity> =
        Robolectric.buildActivity(HaapiFlowActivity::class.java).setup().also { controller ->
            until<Boolean>("the authenticators") { shown(controller.get(), "Username and password") }
        }

    private fun passwordForm(controller: ActivityController<HaapiFlowActivity>): HaapiFlowActivity {
        // Choosing the password authenticator must lead to a form with two inputs.
        click(controller.get(), "Username and password")
        until("the password form") { inputs(controller.get()).size == 2 }
        return controller.get()
    }

    /**
     * The cast fails when the latest dialog is not an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Runs the main-looper tasks that are due now, without moving the clock forward.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
