/*
 * Decides which HaapiAccessor to hand out: one that uses device attestation, or a fallback one
 * registered through dynamic client registration (DCR). The setters store the client
 * authentication method and an optional DCR configuration, and create reads them, so the setters
 * must be called before create. Without a DCR configuration, create returns the attestation
 * accessor directly. With one, create first reuses a stored DCR client for the template client id;
 * if there is none, it probes the token endpoint with a HaapiTokenManager. If the probe fails with
 * a key store, algorithm, argument or unsupported-device error, create gets a DCR access token,
 * registers a client and builds an accessor from the returned id and secret; any other error is
 * rethrown.
 */
package se.braveto.identityserver.haapi.android.sdk

import java.security.InvalidAlgorithmParameterException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import se.braveto.identityserver.haapi.android.driver.ClientAuthenticationMethodConfiguration
import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.driver.HaapiTokenManager
import se.braveto.identityserver.haapi.android.driver.UnexpectedTokenAccessException
import se.braveto.identityserver.haapi.android.driver.internal.HaapiUnrecoverableException
import se.braveto.identityserver.haapi.android.driver.internal.HaapiUnrecoverableException.UnsupportedDeviceException
import se.braveto.identityserver.haapi.android.driver.internal.AuthenticationMethod
import se.braveto.identityserver.haapi.android.sdk.internal.DcrClient
import se.braveto.identityserver.haapi.android.sdk.internal.DcrRepository
import se.braveto.identityserver.haapi.android.sdk.internal.HttpClient
import se.braveto.identityserver.haapi.android.sdk.internal.adjustTimeout
import se.braveto.identityserver.haapi.android.sdk.internal.SdkFollowUpTag

/**
 * Checks if one of the REST endpoints can be accessed with device attestation or not.
 *
 * An attempt is made to get tokens from the authorization server for a resource.
 * If it fails, the device attestation is probably failing, because it does not recognise the device.
 */
class HaapiAccessorFactory(private val haapiConfiguration: HaapiConfiguration) {

    /**
     * This is read when create runs, not when the setter runs. It drives the attestation accessor,
     * the probe, the DCR token request and whether the repository gets an mTLS method.
     */
    private var clientAuthenticationMethodConfiguration: ClientAuthenticationMethodConfiguration =
        ClientAuthenticationMethodConfiguration.None

    /**
     * When this is null, create skips the probe and DCR entirely and returns the attestation
     * accessor.
     */
    private var dcrConfiguration: DcrConfiguration? = null

    /**
     * Optional.
     * Defines how the app should handle client authentication.
     * The default value is [ClientAuthenticationMethodConfiguration.None].
     * See [ClientAuthenticationMethodConfiguration] class for more details.
     */
    fun setClientAuthenticationMethodConfiguration(
        value: ClientAuthenticationMethodConfiguration
    ): HaapiAccessorFactory = apply {
        // Returns this factory so calls can be chained; an accessor that was already created is
        // not affected.
        clientAuthenticationMethodConfiguration = value
    }

    /**
     * Optional. Required if DCR is used.
     * Defines how the SDK should handle DCR.
     * The default value is `null`.
     * See [DcrConfiguration] class for more details.
     */
    fun setDcrConfiguration(value: DcrConfiguration?): HaapiAccessorFactory = apply {
        dcrConfiguration = value
    }

    /**
     * Builds the accessor from the original configuration and the current client authentication
     * setting. It is used when no DCR configuration is set or when the probe succeeds.
     */
    private fun generateAttestationAccess(): HaapiAccessor {
        HaapiLogger.debug(
            javaClass,
            SdkFollowUpTag.HAAPI_SDK_FLOW,
            "Generating an Haapi Accessor."
        )
        return ConcreteHaapiAccessor(
            HaapiManager(haapiConfiguration, clientAuthenticationMethodConfiguration),
            OAuthTokenManager(haapiConfiguration, clientAuthenticationMethodConfiguration)
        )
    }

    /**
     * Copies every field of the original configuration except two: the client id becomes the
     * registered client's id, and attestation is switched off.
     */
    private fun generateFallbackAccess(clientData: DcrRepository.ClientData): HaapiAccessor {
        val haapiConfiguration = HaapiConfiguration(
            keyStoreAlias = haapiConfiguration.keyStoreAlias,
            clientId = clientData.clientId,
            baseUri = haapiConfiguration.baseUri,
            tokenEndpointUri = haapiConfiguration.tokenEndpointUri,
            authorizationEndpointUri = haapiConfiguration.authorizationEndpointUri,
            authorizationParametersProvider = haapiConfiguration.authorizationParametersProvider,
            httpHeadersProvider = haapiConfiguration.httpHeadersProvider,
            appRedirect = haapiConfiguration.appRedirect,
            isAutoRedirect = haapiConfiguration.isAutoRedirect,
            httpUrlConnectionProvider = haapiConfiguration.httpUrlConnectionProvider,
            minTokenTtl = haapiConfiguration.minTokenTtl,
            currentTimeMillisProvider = haapiConfiguration.currentTimeMillisProvider,
            revocationEndpointUri = haapiConfiguration.revocationEndpointUri,
            useAttestation = false,
            tokenBoundConfiguration = haapiConfiguration.tokenBoundConfiguration,
            context = haapiConfiguration.context
        )

        // The fallback always authenticates with the registered secret, whatever method was set on
        // the factory.
        val clientAuthenticationMethodConfiguration =
            ClientAuthenticationMethodConfiguration.Secret(secret = clientData.clientSecret)

        // The token manager gets a reduced configuration with only what token requests need. It is
        // taken from the copied configuration, so it also carries the registered client id.
        return ConcreteHaapiAccessor(
            HaapiManager(haapiConfiguration, clientAuthenticationMethodConfiguration),
            OAuthTokenManager(
                ConcreteOAuthTokenConfigurable(
                    clientId = clientData.clientId,
                    tokenEndpointUri = haapiConfiguration.tokenEndpointUri,
                    appRedirect = haapiConfiguration.appRedirect,
                    httpUrlConnectionProvider = haapiConfiguration.httpUrlConnectionProvider,
                    currentTimeMillisProvider = haapiConfiguration.currentTimeMillisProvider,
                    revocationEndpointUri = haapiConfiguration.revocationEndpointUri
                ),
                clientAuthenticationMethodConfiguration
            )
        )
    }

    /**
     * Registers a new client: it authenticates as the original client to get a DCR access token,
     * then registers from the template and wraps the result through the client-data overload.
     */
    private suspend fun generateFallbackAccess(
        localDcrConfiguration: DcrConfiguration,
        dcrRepository: DcrRepository,
        onCoroutineContext: CoroutineContext
    ): HaapiAccessor {
        // The DCR token request uses the original client id and the factory's authentication
        // method, not a fallback secret.
        val dcrClient = DcrClient(
            haapiConfiguration.clientId,
            haapiConfiguration.tokenEndpointUri,
            HttpClient(
                {
                    // Each connection from the caller's provider has its timeout adjusted before
                    // use; the repository and the probe follow the same pattern.
                    haapiConfiguration.httpUrlConnectionProvider(it).apply { adjustTimeout() }
                },
                haapiConfiguration.toAuthenticationMethod(clientAuthenticationMethodConfiguration),
                null
            )
        )

        val accessToken = dcrClient.getDcrAccessToken(onCoroutineContext = onCoroutineContext)
        // The returned client data supplies both the client id and the secret for the fallback
        // accessor. The network calls here and above run on the caller-supplied context.
        val clientData =
            dcrRepository.registerClient(
                accessToken,
                localDcrConfiguration.templateClientId,
                localDcrConfiguration.clientRegistrationEndpointUri,
                onCoroutineContext = onCoroutineContext
            )
        return generateFallbackAccess(clientData)
    }

    /**
     * Generates an HaapiAccessor if HAAPI tokens can be obtained.
     *
     * If an HaapiAccessor can not be generated with device attestation,
     * and a valid DCR configuration is provided through [setDcrConfiguration],
     * dynamic client registration will take place. The [context] provided in the dynamic
     * client registration configuration must be non-null.
     * [shouldClearExistingDcrClient] set to `true` will remove any existing dynamic client.
     * [coroutineContext] is defaulted to `Dispatchers.IO`, used for making network requests.
     *
     * Generating an HaapiAccessor can be effectful.
     *
     * @throws IllegalArgumentException if the DCR configuration is invalid.
     *
     * @throws UnexpectedTokenAccessException when the server is returning errors.
     * The [UnexpectedTokenAccessException.responseCode] should be analysed
     * to understand the root cause.
     * @throws UnexpectedTokenAccessException An HttpsURLConnection exception may be thrown.
     *
     * @throws UnsupportedDeviceException if the device has been ``jailbroken``.
     */
    @Throws(
        IllegalArgumentException::class,
        UnexpectedTokenAccessException::class,
        UnsupportedDeviceException::class
    )
    suspend fun create(
        shouldClearExistingDcrClient: Boolean = false,
        coroutineContext: CoroutineContext = Dispatchers.IO,
    ): HaapiAccessor {
        // Taking a non-null local copy lets the rest of the method use it without null checks.
        val localDcrConfiguration = dcrConfiguration
            ?: return generateAttestationAccess()

        HaapiLogger.debug(
            javaClass,
            SdkFollowUpTag.HAAPI_SDK_FLOW,
            "There is a DCR configuration..."
        )
        // The repository receives an authentication method only when it is mTLS. Any other method,
        // such as None or Secret, becomes null through the safe cast.
        val dcrRepository = DcrRepository(
            {
                haapiConfiguration.httpUrlConnectionProvider(it).apply { adjustTimeout() }
            },
            haapiConfiguration
                .toAuthenticationMethod(clientAuthenticationMethodConfiguration) as? AuthenticationMethod.Mtls,
            localDcrConfiguration.context
        )
        // The lookup is keyed by template client id. If the template in the configuration changes,
        // no stored client is found and create goes on to the probe.
        val dcrClient = dcrRepository.getDcrClientDataForTemplateClientId(
            localDcrConfiguration.templateClientId
        )

        // Example: with a stored client and the flag false, this returns the fallback at once with
        // no network call. With the flag true, the client is removed and control falls through to
        // the probe, which may register a new one.
        if (dcrClient != null) {
            if (shouldClearExistingDcrClient) {
                dcrRepository.removeTemplateClientId(dcrConfiguration!!.templateClientId)
                HaapiLogger.debug(
                    javaClass,
                    SdkFollowUpTag.HAAPI_SDK_FLOW,
                    "An existing DCR client has been removed."
                )
            } else {
                HaapiLogger.debug(
                    javaClass,
                    SdkFollowUpTag.HAAPI_SDK_FLOW,
                    "There is an existing DCR client. Switching to a new Haapi configuration with DCR."
                )
                return generateFallbackAccess(dcrClient)
            }
        }
        HaapiLogger.debug(
            javaClass,
            SdkFollowUpTag.HAAPI_SDK_FLOW,
            "There is no DCR client."
        )

        // The probe manager is built from the original configuration with the same settings the
        // attestation accessor uses.
        val haapiTokenManager = HaapiTokenManager.Builder(
            tokenEndpointUri = haapiConfiguration.tokenEndpointUri,
            clientId = haapiConfiguration.clientId
        )
            .setKeyStoreAlias(value = haapiConfiguration.keyStoreAlias)
            .setConnectionProvider { url ->
                haapiConfiguration.httpUrlConnectionProvider(url).apply { adjustTimeout() }
            }
            .setMinTokenTtl(haapiConfiguration.minTokenTtl)
            .setClientAuthenticationMethodConfiguration(
                clientAuthenticationMethodConfiguration
            )
            .setCurrentTimeMillisProvider {
                haapiConfiguration.currentTimeMillisProvider().toLong()
            }
            .build()

        try {
            // Requests DPoP tokens for a GET to the token endpoint on the given context. The
            // tokens are discarded; only whether the call throws matters.
            withContext(coroutineContext) {
                haapiTokenManager.getDpopTokensFor(
                    "GET", haapiConfiguration.tokenEndpointUri
                )
                haapiTokenManager.close()
            }
            // Reached only when the probe returned without throwing, which shows attestation works
            // on this device.
            return generateAttestationAccess()
        } catch (e: Exception) {
            // Closed here as well because the exception may have been thrown before the close
            // inside the block ran.
            haapiTokenManager.close()
            // Only these exception types are taken as signs that attestation or key storage cannot
            // work on this device. For example, a KeyStoreException during key setup leads to DCR,
            // while an UnexpectedTokenAccessException from a server error is not in the list and
            // propagates.
            if (e is UnsupportedDeviceException ||
                e is NoSuchAlgorithmException ||
                e is NoSuchProviderException ||
                e is IllegalArgumentException ||
                e is KeyStoreException ||
                e is HaapiUnrecoverableException.KeyStoreException ||
                e is InvalidAlgorithmParameterException
            ) {
                HaapiLogger.error(
                    javaClass,
                    SdkFollowUpTag.HAAPI_SDK_FLOW,
                    "The device may be jailbroken. Switching to a new Haapi configuration with DCR."
                )
                // Errors thrown during registration are not caught here and reach the caller.
                return generateFallbackAccess(localDcrConfiguration, dcrRepository, coroutineContext)
            } else {
                // Rethrown unchanged, so callers see the original exception type from the probe.
                throw e
            }
        }
    }
}
