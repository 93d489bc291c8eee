/*
 * Turns app-facing settings into one immutable widget configuration. A Builder takes the client
 * id, three endpoint URIs and the app redirect. Its chained setters fill optional fields that
 * start with defaults. build() maps the nested widget types (OAuthAuthorizationParams, Dcr,
 * ClientAuthenticationMethod) onto their sdk and driver counterparts. It then passes those, plus
 * the UI flags, into the internal constructor, so code outside the module gets an instance only
 * through Builder.
 */
package se.braveto.identityserver.haapi.android.ui.widget

import android.content.Context
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.KeyStore
import java.time.Duration
import se.braveto.identityserver.haapi.android.driver.ClientAuthenticationMethodConfiguration
import se.braveto.identityserver.haapi.android.driver.TokenBoundConfiguration
import se.braveto.identityserver.haapi.android.sdk.DcrConfiguration
import se.braveto.identityserver.haapi.android.sdk.HaapiConfiguration
import se.braveto.identityserver.haapi.android.sdk.OAuthAuthorizationParameters

/**
 * The defaults here match the Builder's starting values: 10 second polling, MODAL presentation,
 * LIST selection, confirm interruptions on, external browser off, passkeys fallback on. An
 * instance gets the same values whether or not those setters are called.
 */
data class WidgetConfiguration internal constructor(
  //common
  val haapiConfiguration: HaapiConfiguration,
  //dcr
  val dcrConfiguration: DcrConfiguration? = null,
  //client authentication
  val clientAuthenticationMethodConfiguration: ClientAuthenticationMethodConfiguration? = null,
  //optional
  val autoPollingDuration: Duration = Duration.ofSeconds(10),
  val shouldAutoHandleFlowErrorFeedback: Boolean = true,
  val presentationMode: PresentationMode = PresentationMode.MODAL,
  val authenticationSelectionPresentation: AuthenticatorSelectionPresentation = AuthenticatorSelectionPresentation.LIST,
  val shouldConfirmInterruptionFlow: Boolean = true,
  val useDefaultExternalBrowser: Boolean = false,
  val usePasskeysBrowserFallback: Boolean = true,
  val context: Context? = null
) {

  /**
   * Both lists default to empty, not null, so the copy into OAuthAuthorizationParameters in
   * build() never handles missing lists. extraRequestParameters is a var, so it can still be
   * replaced after the object is made and before the sdk reads it.
   */
  data class OAuthAuthorizationParams(
    val scope: List<String> = emptyList(),
    val nonce: String? = null,
    val acrValues: List<String> = emptyList(),
    var extraRequestParameters: Map<String, String> = emptyMap()
  )

  /**
   * build() copies these three values one for one into DcrConfiguration. This Context is held
   * apart from the optional one given through Builder.setContext.
   */
  data class Dcr(
    val templateClientId: String, // client authentication using template_client_id as part of DCR request
    val clientRegistrationEndpointUri: URI,
    val context: Context
  )

  /**
   * Because this is sealed, the when in build() must cover every subtype. A new subtype will not
   * compile until a matching driver branch is added there.
   */
  sealed class ClientAuthenticationMethod {
    // Public client
    object None : ClientAuthenticationMethod()

    // Confidential client auth method
    data class Secret(val secret: String) : ClientAuthenticationMethod()

    data class Mtls(
      val clientKeyStore: KeyStore,
      val clientKeyStorePassword: CharArray,
      val serverTrustStore: KeyStore
    ) : ClientAuthenticationMethod()

    /**
     * SignedJwt is not itself a ClientAuthenticationMethod. Each of its two classes also extends
     * ClientAuthenticationMethod, which is why the when in build() matches them by their own
     * class.
     */
    sealed interface SignedJwt {
      data class Asymmetric(
        val clientKeyStore: KeyStore,
        val clientKeyStorePassword: CharArray,
        val alias: String,
        val algorithmIdentifier: AlgorithmIdentifier
      ) : ClientAuthenticationMethod(), SignedJwt {
        /**
         * build() turns these into driver constants with valueOf(identifier), which looks up by
         * constant name. It works only while each identifier is spelled exactly like a constant
         * there; for example ES256 gives "ES256", which gives the driver's ES256. A mismatch
         * throws IllegalArgumentException when build() runs.
         */
        enum class AlgorithmIdentifier(
          val identifier: String,
        ) {
          RS256("RS256"),
          RS384("RS384"),
          RS512("RS512"),
          PS256("PS256"),
          PS384("PS384"),
          PS512("PS512"),
          ES256("ES256"),
          ES384("ES384"),
          ES512("ES512")
        }
      }

      data class Symmetric(val secretKey: String, val signatureAlgorithm: SignatureAlgorithm) :
        ClientAuthenticationMethod(), SignedJwt {
        /**
         * These are mapped like the asymmetric algorithms, through valueOf on the identifier
         * string, so each identifier must equal a constant name in the driver's
         * SignatureAlgorithm.
         */
        enum class SignatureAlgorithm(val identifier: String) {
          HS256("HS256"),
          HS384("HS384"),
          HS512("HS512")
        }
      }
    }
  }

  /**
   * The five constructor values are required and are always passed to HaapiConfiguration. Every
   * other setting is optional and has a default or null below.
   */
  class Builder(
    val clientId: String,
    val baseUri: URI,
    val tokenEndpointUri: URI,
    val authorizationEndpointUri: URI,
    val appRedirect: String

  ) {
    private var autoPollingDuration: Duration = Duration.ofSeconds(10)
    private var shouldAutoHandleFlowErrorFeedback: Boolean = true
    private var presentationMode: PresentationMode = PresentationMode.MODAL
    private var authenticationSelectionPresentation: AuthenticatorSelectionPresentation =
      AuthenticatorSelectionPresentation.LIST
    private var shouldConfirmInterruptionFlow: Boolean = true
    private var useDefaultExternalBrowser: Boolean = false
    private var keyStoreAlias: String = "haapi-entry-alias"
    /**
     * If this stays null, HaapiConfiguration gets null for the authorization parameters provider
     * instead of a wrapper lambda.
     */
    private var oAuthAuthorizationParamsProvider: (() -> OAuthAuthorizationParams)? = null
    private var httpHeadersProvider: (() -> Map<String, String>)? = null
    private var isAutoRedirect: Boolean = true
    /**
     * The default cast to HttpURLConnection throws ClassCastException for a URL whose scheme does
     * not give an HTTP connection, such as file:.
     */
    private var httpUrlConnectionProvider: (URL) -> HttpURLConnection = { url ->
      url.openConnection() as HttpURLConnection
    }
    private var minTokenTtl: Duration = Duration.ofSeconds(10)
    /**
     * The clock can be injected and goes to HaapiConfiguration next to minTokenTtl.
     */
    private var currentTimeMillisProvider: () -> Long = { System.currentTimeMillis() }
    private var revocationEndpointUri: URI? = null
    private var tokenBoundConfiguration: TokenBoundConfiguration? = null

    private var dcr: Dcr? = null
    private var clientAuthenticationMethod: ClientAuthenticationMethod? = null
    private var context: Context? = null
    private var usePasskeysBrowserFallback: Boolean = true

    /**
     * Each setter uses apply, so it returns this same Builder for chaining. Calling a setter twice
     * keeps only the last value.
     */
    fun setAutoPollingDuration(value: Duration) = apply { this.autoPollingDuration = value }
    fun setShouldAutoHandleFlowErrorFeedback(value: Boolean) = apply { this.shouldAutoHandleFlowErrorFeedback = value }
    fun setPresentationMode(value: PresentationMode) = apply { this.presentationMode = value }
    fun setAuthenticationSelectionPresentation(value: AuthenticatorSelectionPresentation) = apply {
      this.authenticationSelectionPresentation = value
    }

    fun setShouldConfirmInterruptionFlow(value: Boolean) = apply { this.shouldConfirmInterruptionFlow = value }
    fun setUseDefaultExternalBrowser(value: Boolean) = apply { this.useDefaultExternalBrowser = value }
    fun setKeyStoreAlias(value: String) = apply { this.keyStoreAlias = value }
    fun setOauthAuthorizationParamsProvider(value: () -> OAuthAuthorizationParams) = apply {
      this.oAuthAuthorizationParamsProvider = value
    }

    fun setHttpHeadersProvider(value: () -> Map<String, String>) =
      apply { this.httpHeadersProvider = value }

    fun setIsAutoRedirect(value: Boolean) = apply { this.isAutoRedirect = value }
    fun setHttpUrlConnectionProvider(value: (URL) -> HttpURLConnection) =
      apply { this.httpUrlConnectionProvider = value }

    fun setMinTokenTtl(value: Duration) = apply { this.minTokenTtl = value }
    fun setCurrentTimeMillisProvider(value: () -> Long) =
      apply { this.currentTimeMillisProvider = value }

    fun setRevocationEndpointUri(value: URI) = apply { this.revocationEndpointUri = value }

    fun setTokenBoundConfiguration(value: TokenBoundConfiguration) = apply {
      this.tokenBoundConfiguration = value
    }

    fun setDcr(value: Dcr) = apply { this.dcr = value }
    fun setClientAuthenticationMethod(value: ClientAuthenticationMethod) = apply {
      this.clientAuthenticationMethod = value
    }

    /**
     * This is the one setter that takes null. The value is passed both to HaapiConfiguration and
     * to the WidgetConfiguration itself.
     */
    fun setContext(value: Context?) = apply { this.context = value }
    fun setUsePasskeysBrowserFallback(value: Boolean) = apply { this.usePasskeysBrowserFallback = value }

    fun build(): WidgetConfiguration {

      // The arguments are positional up to revocationEndpointUri, so their order must follow
      // HaapiConfiguration's parameter order. Several of them share a type (URI, Duration), so a
      // swap could still compile.
      val haapiConfiguration = HaapiConfiguration(
        clientId,
        baseUri,
        tokenEndpointUri,
        authorizationEndpointUri,
        oAuthAuthorizationParamsProvider?.let { provider -> {
          // provider() runs inside the wrapper lambda, not during build(). Each call from the sdk
          // gets fresh values from the app's provider.
          val oAuthAuthorizationParams = provider()
          OAuthAuthorizationParameters(
            oAuthAuthorizationParams.scope,
            oAuthAuthorizationParams.nonce,
            oAuthAuthorizationParams.acrValues,
            oAuthAuthorizationParams.extraRequestParameters
          )
        } },
        httpHeadersProvider,
        appRedirect,
        keyStoreAlias,
        isAutoRedirect,
        httpUrlConnectionProvider,
        minTokenTtl,
        currentTimeMillisProvider,
        revocationEndpointUri,
        tokenBoundConfiguration = tokenBoundConfiguration,
        context = context
      )

      // When setDcr was never called, dcrConfiguration is null.
      val dcrConfiguration = dcr?.let { dcr ->
        DcrConfiguration(
          dcr.templateClientId,
          dcr.clientRegistrationEndpointUri,
          dcr.context
        )
      }

      // A null method gives a null configuration. Otherwise each widget subtype is mapped to the
      // driver subtype of the same name, with its fields passed through unchanged.
      val clientAuthenticationMethodConfiguration = clientAuthenticationMethod?.let { clientAuthenticationMethod ->
        when (clientAuthenticationMethod) {
          is ClientAuthenticationMethod.None -> ClientAuthenticationMethodConfiguration.None
          is ClientAuthenticationMethod.Secret -> ClientAuthenticationMethodConfiguration.Secret(clientAuthenticationMethod.secret)
          is ClientAuthenticationMethod.SignedJwt.Asymmetric -> ClientAuthenticationMethodConfiguration.SignedJwt.Asymmetric(
            clientAuthenticationMethod.clientKeyStore,
            clientAuthenticationMethod.clientKeyStorePassword,
            clientAuthenticationMethod.alias,
            ClientAuthenticationMethodConfiguration.SignedJwt.Asymmetric.AlgorithmIdentifier.valueOf(
              clientAuthenticationMethod.algorithmIdentifier.identifier
            )
          )

          is ClientAuthenticationMethod.SignedJwt.Symmetric -> ClientAuthenticationMethodConfiguration.SignedJwt.Symmetric(
            clientAuthenticationMethod.secretKey,
            ClientAuthenticationMethodConfiguration.SignedJwt.Symmetric.SignatureAlgorithm.valueOf(
              clientAuthenticationMethod.signatureAlgorithm.identifier
            )
          )

          is ClientAuthenticationMethod.Mtls -> ClientAuthenticationMethodConfiguration.Mtls(
            clientAuthenticationMethod.clientKeyStore,
            clientAuthenticationMethod.clientKeyStorePassword,
            clientAuthenticationMethod.serverTrustStore
          )
        }
      }

      // The arguments are positional in constructor order. Three of the trailing Booleans sit next
      // to each other (shouldConfirmInterruptionFlow, useDefaultExternalBrowser,
      // usePasskeysBrowserFallback), so swapping two of them would still compile.
      return WidgetConfiguration(
        haapiConfiguration,
        dcrConfiguration,
        clientAuthenticationMethodConfiguration,
        autoPollingDuration,
        shouldAutoHandleFlowErrorFeedback,
        presentationMode,
        authenticationSelectionPresentation,
        shouldConfirmInterruptionFlow,
        useDefaultExternalBrowser,
        usePasskeysBrowserFallback,
        context
      )
    }
  }
}
