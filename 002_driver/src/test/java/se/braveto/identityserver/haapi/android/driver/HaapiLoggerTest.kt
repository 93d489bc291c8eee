/*
 * Checks that HaapiLogger passes the driver's request and response logs to a sink the app appends,
 * and that isSensitiveValueMasked decides whether token values appear in full. The logger is
 * global, so the @After method resets its sinks, enabled flag, masking and level after each test,
 * and later tests start from the same state.
 */
package se.braveto.identityserver.haapi.android.driver

import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HaapiLoggerTest {

    private val messages = mutableListOf<String>()

    @After
    fun reset() {
        HaapiLogger.removeAllCustomLogSinks()
        HaapiLogger.enabled = false
        HaapiLogger.isSensitiveValueMasked = true
        HaapiLogger.setLevel(HaapiLogger.LogLevel.ERROR)
    }

    @Test
    fun `the driver's logs reach the app's sinks, with sensitive values masked`() {
        HaapiLogger.enabled = true
        HaapiLogger.setLevel(HaapiLogger.LogLevel.DEBUG)
        HaapiLogger.appendLogSink(object : LogSink {
            override fun writeLog(logLevel: HaapiLogger.LogLevel, sender: String?, followUpTag: HaapiLogger.FollowUpTag?,
                                  message: String, throwable: Throwable?) {
                messages += message
            }
        })
        standIn().use { server ->
            secretClientManager(server, "logged").build().use { manager ->
                val masked = manager.getDpopTokensFor("GET", server.authorizationEndpoint()).accessTokenString
                assertTrue(messages.any { it.startsWith("Performing request for") })
                // A masked value shows its first four characters followed by at least twenty
                // asterisks.
                assertTrue(messages.any { it.startsWith("Server response") && Regex("body=.{4}\\*{20,}").containsMatchIn(it) })
                assertFalse(messages.any { it.contains(masked) })

                HaapiLogger.isSensitiveValueMasked = false
                // Clearing the manager makes the next call fetch a new token, so the unmasked log
                // of that exchange can be checked.
                manager.clear()
                val plain = manager.getDpopTokensFor("GET", server.authorizationEndpoint()).accessTokenString
                assertTrue(messages.any { it.contains(plain) })
            }
        }
    }
}
