/*
 * Gives the flow tests a way to read and drive the activity's screen. Each lookup walks the whole
 * view tree from the window's decor view and keeps only views that are shown. The until function
 * waits for a condition by running the Robolectric main looper in 10 ms steps, up to a deadline.
 */
package se.braveto.identityserver.haapi.android.ui.widget

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import se.braveto.identityserver.haapi.android.ui.widget.components.Button
import se.braveto.identityserver.haapi.android.ui.widget.components.InputTextView
import se.braveto.identityserver.haapi.android.ui.widget.models.OauthModel
import se.braveto.identityserver.stubs.IdentityServerStandIn.PASSWORD
import se.braveto.identityserver.stubs.IdentityServerStandIn.USER_NAME

// What the widget's flow tests read and do on HaapiFlowActivity's screens.

internal fun views(view: View): Sequence<View> = sequence {
    // Pre-order, depth first: a parent comes before its children, and the children come in index
    // order.
    yield(view)
    if (view is ViewGroup) (0 until view.childCount).forEach { yieldAll(views(view.getChildAt(it))) }
}

/**
 * The inputs come in tree order, so on the password form the user name comes first and the
 * password second.
 */
internal fun inputs(activity: Activity) = views(activity.window.decorView).filter { it is InputTextView && it.isShown }
    .map { it as InputTextView }.toList()

/**
 * The text must match exactly.
 */
internal fun shown(activity: Activity, text: String) =
    views(activity.window.decorView).any { it is TextView && it.isShown && it.text.toString() == text }

/**
 * Throws NoSuchElementException when no shown button has exactly this text.
 */
internal fun click(activity: Activity, text: String) =
    views(activity.window.decorView).first { it is Button && it.isShown && it.text.toString() == text }.performClick()

internal fun login(activity: Activity, userName: String = USER_NAME, password: String = PASSWORD) {
    // The destructuring needs at least two inputs; any inputs after the second are ignored.
    inputs(activity).let { (userNameInput, passwordInput) ->
        userNameInput.inputText = userName
        passwordInput.inputText = password
    }
    click(activity, "Login")
}

/**
 * Gives the activity's own ViewModel while its store survives, which lets a test compare state
 * across recreation.
 */
internal fun viewModel(activity: HaapiFlowActivity) = ViewModelProvider(activity)[HaapiFlowViewModel::class.java]

/** The tokens that the activity returns as it finishes. */
internal fun awaitTokens(activity: Activity): OauthModel.Token {
    until("the tokens") { activity.isFinishing }
    assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    // The cast fails when the activity returned an error model in place of tokens.
    val token = shadowOf(activity).resultIntent.getParcelableExtra<OauthModel>(HaapiFlowActivity.EXTRA_OAUTH_MODEL) as OauthModel.Token
    assertTrue(token.accessToken.isNotEmpty())
    return token
}

/** The value once it is neither null nor false, running the main looper meanwhile. */
internal fun <T : Any> until(what: String, value: () -> T?): T {
    // The deadline is 20 seconds from the call.
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        // Null and false both mean not yet; a Boolean condition returns only once it is true.
        value()?.takeIf { it != false }?.let { return it }
        check(System.currentTimeMillis() < end) { "No $what in time" }
        // Advances the looper clock by 10 ms and runs the tasks that are due, and the sleep gives
        // background threads time to answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}
