/*
 * Signs in from start to finish: it starts an IdentityServerStandIn server, builds a
 * HaapiConfiguration for SECRET_CLIENT, creates an accessor through HaapiAccessorFactory with the
 * client secret, and then uses the accessor's manager and token manager one after the other. The
 * flow goes from the authenticator selector to the password form, then to the authorization
 * response, and its code is exchanged for tokens. Each stage is printed, and the casts are its
 * only checks.
 */
package se.braveto.identityserver.haapi.android.sdk.example

import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.braveto.identityserver.haapi.android.driver.ClientAuthenticationMethodConfiguration
import se.braveto.identityserver.haapi.android.sdk.HaapiAccessorFactory
import se.braveto.identityserver.haapi.android.sdk.HaapiConfiguration
import se.braveto.identityserver.haapi.android.sdk.models.AuthenticatorSelectorStep
import se.braveto.identityserver.haapi.android.sdk.models.InteractiveFormStep
import se.braveto.identityserver.haapi.android.sdk.models.OAuthAuthorizationResponseStep
import se.braveto.identityserver.stubs.IdentityServerStandIn
import se.braveto.identityserver.stubs.IdentityServerStandIn.CLIENT_SECRET
import se.braveto.identityserver.stubs.IdentityServerStandIn.PASSWORD
import se.braveto.identityserver.stubs.IdentityServerStandIn.SECRET_CLIENT
import se.braveto.identityserver.stubs.IdentityServerStandIn.USER_NAME

/**
 * The README's example of a caller: an app signs the user in with username and password against the
 * identity server stand-in and swaps the code for tokens. Surefire runs it only when asked:
 * -Dtest=HaapiManagerExample.
 */
@RunWith(RobolectricTestRunner::class)
class HaapiManagerExample {

    /**
     * The body ends with a println, so runBlocking returns Unit, which is what a JUnit test method
     * needs, and the suspend calls below can be made directly.
     */
    @Test
    fun signIn() = runBlocking {
        // use stops the server when the block ends, even when a step throws.
        IdentityServerStandIn().start().use { server ->
            val configuration = HaapiConfiguration(
                clientId = SECRET_CLIENT,
                baseUri = server.baseUri(),
                tokenEndpointUri = server.tokenEndpoint(),
                authorizationEndpointUri = server.authorizationEndpoint(),
                authorizationParametersProvider = null,
                httpHeadersProvider = null,
                appRedirect = "app://haapi",
                useAttestation = false
            )
            // keyStoreAlias and revocationEndpointUri are left out of the configuration here, so
            // whatever defaults HaapiConfiguration has apply.
            val accessor = HaapiAccessorFactory(configuration)
                .setClientAuthenticationMethodConfiguration(ClientAuthenticationMethodConfiguration.Secret(CLIENT_SECRET))
                .create()
            // The manager is closed when the block ends, after the tokens have been fetched
            // through the same accessor.
            accessor.haapiManager.use { manager ->
                val selector = manager.start() as AuthenticatorSelectorStep
                println("Authenticators: ${selector.authenticators.map { it.type }}")
                // first() picks the first html-form authenticator and throws
                // NoSuchElementException if there is none.
                val password = selector.authenticators.first { it.type == "html-form" }.action.model
                // Submitting the selector action with no parameters returns the password form, and
                // its first action is the login.
                val login = (manager.submitForm(password, emptyMap()) as InteractiveFormStep).actions.first().model
                val response = manager.submitForm(login, mapOf("userName" to USER_NAME, "password" to PASSWORD))
                // The cast throws when the credentials lead anywhere other than the authorization
                // response.
                val code = (response as OAuthAuthorizationResponseStep).properties.code
                println("Authorization code: $code")
                // The token response is printed without a cast, so both success and error
                // responses show up here.
                println("Tokens: ${accessor.oAuthTokenManager.fetchAccessToken(code)}")
            }
        }
    }
}
