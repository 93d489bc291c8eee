/*
 * Runs HaapiManager through whole login flows against an IdentityServerStandIn server that is
 * started fresh for each test. Most tests go through flow(), which applies optional server
 * settings, builds a manager for SECRET_CLIENT from configuration(), runs the suspend test body
 * under runBlocking and closes both manager and server through use. select() starts a new flow and
 * submits the one authenticator of a given type. The casts with as also act as assertions, because
 * a response of another kind fails the test with a ClassCastException.
 */
package se.braveto.identityserver.haapi.android.sdk

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import se.braveto.identityserver.haapi.android.driver.ClientAuthenticationMethodConfiguration
import se.braveto.identityserver.haapi.android.sdk.models.AuthenticatorSelectorStep
import se.braveto.identityserver.haapi.android.sdk.models.ContinueSameStep
import se.braveto.identityserver.haapi.android.sdk.models.HaapiResponse
import se.braveto.identityserver.haapi.android.sdk.models.InteractiveFormStep
import se.braveto.identityserver.haapi.android.sdk.models.OAuthAuthorizationResponseStep
import se.braveto.identityserver.haapi.android.sdk.models.PollingStatus
import se.braveto.identityserver.haapi.android.sdk.models.PollingStep
import se.braveto.identityserver.haapi.android.sdk.models.Problem
import se.braveto.identityserver.haapi.android.sdk.models.ProblemType
import se.braveto.identityserver.haapi.android.sdk.models.Properties
import se.braveto.identityserver.haapi.android.sdk.models.WebAuthnRegistrationClientOperationStep
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel
import se.braveto.identityserver.haapi.android.sdk.models.oauth.SuccessfulTokenResponse
import se.braveto.identityserver.stubs.IdentityServerStandIn
import se.braveto.identityserver.stubs.IdentityServerStandIn.CLIENT_SECRET
import se.braveto.identityserver.stubs.IdentityServerStandIn.PASSWORD
import se.braveto.identityserver.stubs.IdentityServerStandIn.SECRET_CLIENT
import se.braveto.identityserver.stubs.IdentityServerStandIn.TEMPLATE_CLIENT
import se.braveto.identityserver.stubs.IdentityServerStandIn.USER_NAME

/**
 * The Robolectric runner provides the Android classes these JVM tests need, including the
 * application that RuntimeEnvironment.getApplication() returns for the registration configuration.
 */
@RunWith(RobolectricTestRunner::class)
class HaapiManagerTest {

    /**
     * One secret configuration serves every manager, token manager and factory in this class, and
     * it matches the SECRET_CLIENT id that configuration() puts in.
     */
    private val secret = ClientAuthenticationMethodConfiguration.Secret(CLIENT_SECRET)

    @Test
    fun `login with a password, then code exchange, refresh and revocation`() = flow { server, manager ->
        val form = select(manager, "html-form") as InteractiveFormStep
        // single() fails the test unless the password form has exactly one action, and that
        // action's model is reused for both submissions below.
        val login = form.actions.single().model

        // A wrong password comes back as a Problem rather than a step, and the same login model
        // stays usable for the next attempt.
        val wrong = manager.submitForm(login, mapOf("userName" to USER_NAME, "password" to "wrong")) as Problem
        assertEquals(ProblemType.IncorrectCredentialsProblem, wrong.type)

        // The redirection step that follows the right password is followed at once.
        val response = manager.submitForm(login, mapOf("userName" to USER_NAME, "password" to PASSWORD))
        // The redirection is followed inside the manager, so the code is read straight from the
        // response's properties.
        val code = (response as OAuthAuthorizationResponseStep).properties.code

        // The token manager is built apart from the flow's manager, but from the same
        // configuration and secret, so it talks to the same server's token and revocation
        // endpoints.
        val tokens = OAuthTokenManager(configuration(server), secret)
        val fetched = runBlocking { tokens.fetchAccessToken(code) } as SuccessfulTokenResponse
        // The !! fails the test when no refresh token was issued with the first tokens.
        val refreshed = runBlocking { tokens.refreshAccessToken(fetched.refreshToken!!) } as SuccessfulTokenResponse
        // A refresh must produce a new access token, not hand back the old one.
        assertTrue(refreshed.accessToken != fetched.accessToken)
        // Nothing is asserted about revocation; the test passes as long as both calls complete
        // without throwing.
        runBlocking {
            tokens.revokeAccessToken(refreshed.accessToken)
            tokens.revokeRefreshToken(refreshed.refreshToken!!)
        }
    }

    @Test
    fun `following a link, after a DPoP nonce challenge`() = flow({ resourceNonceChallenge = true }) { _, manager ->
        val form = select(manager, "html-form") as InteractiveFormStep
        // The link is picked by its rel, and single() fails unless exactly one link has it.
        val forgot = manager.followLink(form.links.single { it.rel == "forgot-password" }) as InteractiveFormStep
        val sent = manager.submitForm(forgot.actions.single().model, mapOf("userName" to USER_NAME))
        assertTrue(sent is ContinueSameStep)
    }

    @Test
    fun `polling pending then done`() = flow { _, manager ->
        var step = select(manager, "email") as PollingStep
        assertEquals(PollingStatus.PENDING, step.properties.status)
        // Each pass submits the main action with no parameters, and the loop ends once the status
        // is no longer PENDING.
        while (step.properties.status == PollingStatus.PENDING) {
            step = manager.submitForm(step.mainAction.model, emptyMap()) as PollingStep
        }
        assertEquals(PollingStatus.DONE, step.properties.status)
        // Once the poll reports DONE, one more submit of its main action gives the authorization
        // response.
        assertTrue(manager.submitForm(step.mainAction.model, emptyMap()) is OAuthAuthorizationResponseStep)
    }

    @Test
    fun `BankID and WebAuthn client operation steps`() = flow { server, manager ->
        val bankId = select(manager, "bankid") as PollingStep
        // Only the client operation action is taken from the BankID step's actions, and there must
        // be exactly one.
        val operation = bankId.actions.filterIsInstance<Action.ClientOperation>().single().model
        assertEquals(configuration(server).appRedirect, (operation as ClientOperationActionModel.BankId).redirect)
        // The activation link carries its image inline as a base64 PNG data URI.
        assertTrue(bankId.links.single { it.rel == "activation" }.href.startsWith("data:image/png;base64,"))

        // select() starts a second flow on the same manager, this time for the passkeys
        // authenticator.
        val registration = select(manager, "passkeys") as WebAuthnRegistrationClientOperationStep
        // The test fails here with a NullPointerException when the step has no platform public
        // key.
        val publicKey = registration.platformPublicKey!!
        assertEquals("localhost", publicKey.relyingPartyId)
        assertEquals("preferred", publicKey.authenticatorSelection.residentKey)
        assertEquals("platform", publicKey.attachment.name)
        // The continue form's first field is where the registered credential is submitted.
        assertEquals("credential", registration.continueFormActionModel.fields.first().name)
    }

    @Test
    fun `the accessor factory falls back to dynamic client registration`() {
        // This test does not use flow(), because the manager must come from the factory rather
        // than be built directly.
        IdentityServerStandIn().start().use { server ->
            val dcr = DcrConfiguration(TEMPLATE_CLIENT, server.registrationEndpoint(), RuntimeEnvironment.getApplication())
            // No device key store here, so attestation fails and a client is registered from the template.
            val accessor = runBlocking {
                // The "dcr" alias keeps this accessor's key store entry apart from the "sdk-test"
                // one that the other tests use.
                HaapiAccessorFactory(configuration(server, "dcr"))
                    .setClientAuthenticationMethodConfiguration(secret)
                    .setDcrConfiguration(dcr)
                    .create()
            }
            accessor.haapiManager.use {
                // The client id is read back from the manager's configuration: after registration
                // it names the new client and no longer SECRET_CLIENT.
                val clientId = it.haapiConfiguration.clientId
                // The server must know the registered client, and starting a flow with it must
                // reach the authenticator selector.
                assertNotNull(server.client(clientId))
                assertTrue(clientId != SECRET_CLIENT)
                assertTrue(runBlocking { it.start() } is AuthenticatorSelectorStep)
            }
        }
    }

    /**
     * Attestation is off and both providers are null, so the requests carry only what the
     * configuration itself sets; alias defaults to "sdk-test".
     */
    private fun configuration(server: IdentityServerStandIn, alias: String = "sdk-test") = HaapiConfiguration(
        clientId = SECRET_CLIENT,
        baseUri = server.baseUri(),
        tokenEndpointUri = server.tokenEndpoint(),
        authorizationEndpointUri = server.authorizationEndpoint(),
        authorizationParametersProvider = null,
        httpHeadersProvider = null,
        appRedirect = "app://haapi",
        keyStoreAlias = alias,
        revocationEndpointUri = server.revocationEndpoint(),
        useAttestation = false
    )

    /** A manager of the secret client, started against a fresh stand-in. */
    private fun flow(
        settings: IdentityServerStandIn.Settings.() -> Unit = {},
        test: suspend (IdentityServerStandIn, HaapiManager) -> Unit
    ) {
        // Each call starts a new server, so no state carries over between tests; settings are
        // applied to a new Settings instance.
        IdentityServerStandIn(IdentityServerStandIn.Settings().apply(settings)).start().use { server ->
            HaapiManager(configuration(server), secret).use { runBlocking { test(server, it) } }
        }
    }

    /**
     * Each call starts a new flow, and single() fails unless the selector offers exactly one
     * authenticator of the given type.
     */
    private suspend fun select(manager: HaapiManager, authenticatorType: String): HaapiResponse {
        val selector = manager.start() as AuthenticatorSelectorStep
        return manager.submitForm(selector.authenticators.single { it.type == authenticatorType }.action.model, emptyMap())
    }
}
