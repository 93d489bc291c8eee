/*
 * Checks the interceptor that OkHttpUtils.addHaapiInterceptor installs, with the server set to
 * challenge resource requests for a DPoP nonce. Two calls through the client must produce three
 * requests on the wire, each with a DPoP Authorization header and the HAAPI Accept type. A network
 * interceptor records each request as it is sent, so the automatic retry, which the calling code
 * never sees, can be checked too.
 */
package se.braveto.identityserver.haapi.android.driver.okhttp

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.braveto.identityserver.haapi.android.driver.claimsOf
import se.braveto.identityserver.haapi.android.driver.secretClientManager
import se.braveto.identityserver.haapi.android.driver.standIn
import se.braveto.identityserver.stubs.IdentityServerStandIn.SECRET_CLIENT

@RunWith(RobolectricTestRunner::class)
class OkHttpHaapiInterceptorTest {

    @Test
    fun `adds the HAAPI headers, keeps the session and retries a nonce challenge`() {
        standIn { resourceNonceChallenge = true }.use { server ->
            secretClientManager(server, "okhttp").build().use { manager ->
                val sent = mutableListOf<Request>()
                // with(OkHttpUtils) brings the Builder extension into scope.
                val client = with(OkHttpUtils) { OkHttpClient.Builder().addHaapiInterceptor(manager) }
                    .addNetworkInterceptor(Interceptor { chain -> sent += chain.request(); chain.proceed(chain.request()) })
                    .build()
                // The authorize request opens the session whose Session-Id the next step must
                // send.
                val authorize = "${server.authorizationEndpoint()}?client_id=$SECRET_CLIENT&response_type=code&redirect_uri=app:/callback"
                client.newCall(Request.Builder().url(authorize).build()).execute().use { assertEquals(200, it.code) }
                client.newCall(Request.Builder().url("${server.baseUri()}/authn/authenticate").build()).execute()
                    .use { assertEquals(200, it.code) }

                // The challenged request, its retry with the server's nonce, and the next step in the session.
                assertEquals(3, sent.size)
                sent.forEach {
                    assertEquals("DPoP", it.header("Authorization")!!.substringBefore(' '))
                    assertEquals("application/vnd.auth+json", it.header("Accept"))
                }
                // The first attempt has no nonce. Its retry carries the server's nonce but still
                // no Session-Id, which appears only on the authenticate step, after the session
                // has been opened.
                assertNull(claimsOf(sent[0].header("DPoP")!!).getClaimValue("nonce"))
                assertNotNull(claimsOf(sent[1].header("DPoP")!!).getClaimValue("nonce"))
                assertNull(sent[1].header("Session-Id"))
                assertNotNull(sent[2].header("Session-Id"))
            }
        }
    }
}
