/*
 * Obtains DPoP-bound access tokens from an identity server's token endpoint with a
 * client_credentials grant, caches one token, and signs a new DPoP proof for each outgoing
 * request. Settings flow from MutableConfig (the init lambda) or Builder into an immutable Config,
 * and the primary constructor derives its default HTTP client, key generators and risk manager
 * from that Config. getDpopTokensFor holds a lock while it reuses the cached token or calls
 * getFreshToken, which either runs the attestation path (challenge, attested key, CAT request) or
 * generates a key with fallbacks, then posts through requestDpopAccessTokenInfo. A file-level map
 * lets only one open manager hold each keystore alias: init claims the alias and close releases
 * it.
 */
package se.braveto.identityserver.haapi.android.driver

import android.content.Context
import android.os.Build
import android.os.Parcelable
import java.io.Closeable
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.KeyPair
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import java.util.function.Function
import java.util.function.Supplier
import kotlin.concurrent.withLock
import kotlin.jvm.JvmOverloads
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.driver.internal.AttestedKeyPairGenerator
import se.braveto.identityserver.haapi.android.driver.internal.AuthenticationMethod
import se.braveto.identityserver.haapi.android.driver.internal.CatClient
import se.braveto.identityserver.haapi.android.driver.internal.DefaultKeyPairStoreWrapper
import se.braveto.identityserver.haapi.android.driver.internal.DpopHelper
import se.braveto.identityserver.haapi.android.driver.internal.DriverFollowUpTag
import se.braveto.identityserver.haapi.android.driver.internal.EphemeralKeyPairGenerator
import se.braveto.identityserver.haapi.android.driver.internal.GenKeyPair
import se.braveto.identityserver.haapi.android.driver.internal.HaapiRetryableException
import se.braveto.identityserver.haapi.android.driver.internal.HaapiUnrecoverableException
import se.braveto.identityserver.haapi.android.driver.internal.HttpClient
import se.braveto.identityserver.haapi.android.driver.internal.HttpClientUnrecoverableException
import se.braveto.identityserver.haapi.android.driver.internal.Interceptor
import se.braveto.identityserver.haapi.android.driver.internal.KeyPairGeneratorStorage
import se.braveto.identityserver.haapi.android.driver.internal.KeyPairStoreWrapper
import se.braveto.identityserver.haapi.android.driver.internal.RiskAssessmentManager
import se.braveto.identityserver.haapi.android.driver.internal.origin
import se.braveto.identityserver.haapi.android.driver.internal.toAuthenticationMethod

/**
 * Haapi Token Manager is responsible for utilizing an Identity Server's Token Endpoint and Client Id, in addition to
 * device attestation, to acquire Haapi DPoP access tokens.
 *
 * @constructor Instantiates a new instance of the [HaapiTokenManager].
 * @property config Configuration object that dictates the behavior of this token manager.
 * @property httpClient An instance of the [HttpClient] that is used by the [HaapiTokenManager].
 * @param keyPairStoreWrapper Wrapper for making calls to the Android Key Store.
 * @param keyPairAlgorithmConfig Algorithm configuration used for generating key pairs.
 * @param attestedKeyPairGenerator Generator for key pairs using Android Key Attestation.
 * @param genKeyPairGenerator Generator for key pairs without using Android Key Store.
 * @param keyPairGeneratorStorage Fallback generator for key pairs without using Android Key Store.
 * @param riskManager [RiskAssessmentManager] used to inject risk assessment client information into an outgoing request.
 */
@Parcelize
class HaapiTokenManager(
   val config: Config,
   private val responseInfoInterceptor: Interceptor<HttpClient.Response>?,
   private val requestInfoInterceptor: Interceptor<HttpClient.Request>?,
   val httpClient: HttpClient = HttpClient(config.connectionProvider, responseInfoInterceptor, config.dPoPNonceStack, requestInfoInterceptor),
   private val keyPairStoreWrapper: KeyPairStoreWrapper = DefaultKeyPairStoreWrapper(),
   private val keyPairAlgorithmConfig: KeyPairAlgorithmConfig = config.tokenBoundConfiguration?.keyPairAlgorithmConfig
      ?: KeyPairAlgorithmConfig.ES256,
   private val attestedKeyPairGenerator: AttestedKeyPairGenerator = AttestedKeyPairGenerator(
      keyPairStoreWrapper,
      keyPairAlgorithmConfig
   ),
   private val genKeyPairGenerator: GenKeyPair = EphemeralKeyPairGenerator(keyPairAlgorithmConfig),
   private val keyPairGeneratorStorage: KeyPairGeneratorStorage? = config.tokenBoundConfiguration
      ?.let { KeyPairGeneratorStorage(it.storage, keyPairAlgorithmConfig, genKeyPairGenerator) },
   internal val riskManager: RiskAssessmentManager? = config.applicationContext?.let { RiskAssessmentManager(it) }
) : Closeable, Parcelable {

   // Mutable settings holder for the convenience constructors' init lambda. A null field means
   // "use the default", and toConfig resolves every default in one place.
   class MutableConfig(
      private val tokenEndpointUri: URI,
      private val clientId: String
   ) {
      /**
       * Left null, toConfig allows only URIs whose origin equals the token endpoint's origin.
       */
      var isAllowedUri: ((URI) -> Boolean)? = null
      /**
       * Left null, the client id becomes the alias, so two managers for the same client id clash
       * in the alias registry unless one sets its own alias.
       */
      var keyStoreAlias: String? = null
      /**
       * Left null, DEFAULT_VALIDITY_DELTA (10 seconds) is used.
       */
      var minTokenTtl: Duration? = null
      /**
       * Left null, the default opens the URL directly and casts the result to HttpURLConnection.
       */
      var connectionProvider: ((URL) -> HttpURLConnection)? = null
      /**
       * Setting this to false is only accepted together with a client authentication method other
       * than None; otherwise the manager's init throws.
       */
      var useAttestation: Boolean = true

      var clientAuthenticationMethodConfiguration: ClientAuthenticationMethodConfiguration =
         ClientAuthenticationMethodConfiguration.None
      /**
       * Left null, System.currentTimeMillis is used; this clock reaches the authentication method
       * and every DpopHelper.
       */
      var currentTimeMillisProvider: (() -> Long)? = null
      /**
       * When set, it supplies the key alias, the key algorithm and a storage-backed key generator
       * used as a fallback.
       */
      var tokenBoundConfiguration: TokenBoundConfiguration? = null

      /**
       * The custom nonce stack to use.
       */
      var dPoPNonceStack: HttpClient.DPoPNonceStack = HttpClient.DPoPNonceStack()
      /**
       * Passed to Config outside its primary constructor because it is not parcelled; a non-null
       * value enables the RiskAssessmentManager.
       */
      var applicationContext: Context? = null

      /**
       * Resolves nulls to defaults. Example: with only clientId "app" set, the alias is "app",
       * minTokenTtl is 10 s, attestation is on and the authentication method is None.
       */
      fun toConfig(): Config = Config(tokenEndpointUri,
              clientId,
              isAllowedUri ?: { it.origin() == tokenEndpointUri.origin() },
              keyStoreAlias ?: clientId,
              (minTokenTtl ?: DEFAULT_VALIDITY_DELTA),
              connectionProvider ?: { it.openConnection() as HttpURLConnection },
              useAttestation,
              clientAuthenticationMethodConfiguration,
              currentTimeMillisProvider ?: { System.currentTimeMillis() },
              tokenBoundConfiguration,
              dPoPNonceStack,
              applicationContext
      )
   }

   // Fluent builder for Java callers. Each setter stores one value and returns the builder, and
   // build copies every field into a MutableConfig, so unset fields get the same defaults as in
   // toConfig.
   class Builder(
      private val tokenEndpointUri: URI,
      private val clientId: String
   ) {

      private var isAllowedUri: ((URI) -> Boolean)? = null
      private var keyStoreAlias: String? = null
      private var minTokenTtl: Duration? = null
      private var connectionProvider: ((URL) -> HttpURLConnection)? = null
      private var useAttestation: Boolean = true

      private var clientAuthenticationMethodConfiguration: ClientAuthenticationMethodConfiguration =
         ClientAuthenticationMethodConfiguration.None
      private var currentTimeMillisProvider: (() -> Long)? = null
      private var tokenBoundConfiguration: TokenBoundConfiguration? = null

      /**
       * The custom nonce stack to use.
       */
      private var dPoPNonceStack: HttpClient.DPoPNonceStack = HttpClient.DPoPNonceStack()
      private var applicationContext: Context? = null

      /**
       * Replaces the default check that accepts only URIs with the token endpoint's origin.
       */
      fun setIsAllowedOrigin(value: ((URI) -> Boolean)): Builder {
         this.isAllowedUri = value
         return this
      }

      /**
       * Sets the unique identifier for the DPoP key-pair.
       */
      fun setKeyStoreAlias(value: String): Builder {
         this.keyStoreAlias = value
         return this
      }

      /**
       * A cached token is renewed once less than this duration remains before it expires.
       */
      fun setMinTokenTtl(value: Duration): Builder {
         this.minTokenTtl = value
         return this
      }

      /**
       * Wraps the Java Function as a Kotlin function through a method reference.
       */
      fun setConnectionProvider(value: Function<URL, HttpURLConnection>): Builder {
         this.connectionProvider = value::apply
         return this
      }

      /**
       * Set this value to `false` if you want to opt out of using Android Key Attestation. Default is `true`.
       */
      fun setUseAttestation(value: Boolean): Builder {
         this.useAttestation = value
         return this
      }

      /**
       * Sets the authentication method to use for the Haapi Token Manager. By default, [ClientAuthenticationMethodConfiguration.None] will be used.
       */
      fun setClientAuthenticationMethodConfiguration(value: ClientAuthenticationMethodConfiguration): Builder {
         this.clientAuthenticationMethodConfiguration = value
         return this
      }

      /**
       * Wraps the Supplier as a Kotlin function; the boxed Long is unboxed on each call.
       */
      fun setCurrentTimeMillisProvider(value: Supplier<Long>): Builder {
         this.currentTimeMillisProvider = value::get
         return this
      }

      /**
       * Passing null turns token-bound behaviour back off.
       */
      fun setTokenBoundConfiguration(value: TokenBoundConfiguration?): Builder {
         this.tokenBoundConfiguration = value
         return this
      }

      /**
       * The custom nonce stack to use.
       */
      fun setDPoPNonceStack(value: HttpClient.DPoPNonceStack): Builder {
         this.dPoPNonceStack = value
         return this
      }

      /**
       * An [Context] that is used by the Haapi Rest Driver.
       * @param value An instance of an [Context].
       */
      fun setApplicationContext(value: Context): Builder {
         this.applicationContext = value
         return this
      }

      /**
       * Each call builds a new manager that claims the alias, so a second build with the same
       * alias throws until the first manager is closed.
       */
      fun build(): HaapiTokenManager =
         HaapiTokenManager(
            tokenEndpointUri,
            clientId
         ) {
            this.isAllowedUri = this@Builder.isAllowedUri
            this.keyStoreAlias = this@Builder.keyStoreAlias
            this.minTokenTtl = this@Builder.minTokenTtl
            this.connectionProvider = this@Builder.connectionProvider
            this.useAttestation = this@Builder.useAttestation
            this.clientAuthenticationMethodConfiguration = this@Builder.clientAuthenticationMethodConfiguration
            this.currentTimeMillisProvider = this@Builder.currentTimeMillisProvider
            this.tokenBoundConfiguration = this@Builder.tokenBoundConfiguration
            this.dPoPNonceStack = this@Builder.dPoPNonceStack
            this.applicationContext = this@Builder.applicationContext
         }
   }

   // Uses no interceptors and lets every other collaborator take its default from config.
   constructor(config: Config) : this(config, null, null)

   /**
    * Convenience constructor in-order to more easily construct [HaapiTokenManager] objects.
    *
    * @param tokenEndpointUri Used to call the Identity Server's token endpoint.
    * @param clientId ID of the Haapi client.
    * @param init Extra initialization configurations provided by the caller.
    */
   constructor(
      tokenEndpointUri: URI,
      clientId: String,
      init: (MutableConfig.() -> Unit) = {}
   ) : this(
      MutableConfig(tokenEndpointUri, clientId)
         .also(init)
         .toConfig()
   )

   /**
    * Convenience constructor in-order to more easily construct [HaapiTokenManager] objects with custom interceptors
    * and a custom key pair store wrapper.
    *
    * @param tokenEndpointUri Used to call the Identity Server's token endpoint.
    * @param clientId ID of the Haapi client.
    * @param responseInfoInterceptor [Interceptor] for intercepting [HttpClient.Response] objects.
    * @param requestInfoInterceptor [Interceptor] for intercepting [HttpClient.Request] objects.
    * @param keyPairStoreWrapper Wrapper for making calls to the Android Key Store.
    * @param init Extra initialization configurations provided by the caller.
    */
   constructor(
      tokenEndpointUri: URI,
      clientId: String,
      responseInfoInterceptor: Interceptor<HttpClient.Response>?,
      requestInfoInterceptor: Interceptor<HttpClient.Request>?,
      keyPairStoreWrapper: KeyPairStoreWrapper,
      init: (MutableConfig.() -> Unit) = {}
   ) : this(MutableConfig(tokenEndpointUri, clientId)
      .also(init)
      .toConfig(),
      responseInfoInterceptor,
      requestInfoInterceptor,
      keyPairStoreWrapper = keyPairStoreWrapper
   )

   // Fully resolved settings. It is Parcelable, but authenticationMethod and applicationContext
   // are left out of the parcel.
   @Parcelize
   class Config(
      val tokenEndpointUri: URI,
      val clientId: String,
      val isAllowedUri: (URI) -> Boolean,
      val keyStoreAlias: String,
      val minTokenTtl: Duration,
      val connectionProvider: (URL) -> HttpURLConnection,
      /**
       * Set this value to `false` if you want to opt out of using Android Key Attestation. Default is `true`.
       */
      val useAttestation: Boolean = true,
      val clientAuthenticationMethodConfiguration: ClientAuthenticationMethodConfiguration = ClientAuthenticationMethodConfiguration.None,
      val currentTimeMillisProvider: () -> Long = { System.currentTimeMillis() },

      /**
       * Used to enable Token Bound functionality.
       */
      val tokenBoundConfiguration: TokenBoundConfiguration? = null,

      /**
       * The custom nonce stack to use.
       */
      val dPoPNonceStack: HttpClient.DPoPNonceStack = HttpClient.DPoPNonceStack()
   ) : Parcelable {

      // Computed once from the client authentication configuration, the endpoint and the clock,
      // and passed to every token POST.
      @IgnoredOnParcel
      val authenticationMethod: AuthenticationMethod? =
         clientAuthenticationMethodConfiguration.toAuthenticationMethod(
            clientId,
            tokenEndpointUri,
            currentTimeMillisProvider
         )

      /**
       * An [Context] that is used by the Haapi Rest Driver.
       */
      @IgnoredOnParcel
      var applicationContext: Context? = null

      // Accepts applicationContext as well and assigns it after delegating, because the field is a
      // var outside the parcelled primary constructor.
      constructor(
         tokenEndpointUri: URI,
         clientId: String,
         isAllowedUri: (URI) -> Boolean,
         keyStoreAlias: String,
         minTokenTtl: Duration,
         connectionProvider: (URL) -> HttpURLConnection,
         useAttestation: Boolean = true,
         clientAuthenticationMethodConfiguration: ClientAuthenticationMethodConfiguration = ClientAuthenticationMethodConfiguration.None,
         currentTimeMillisProvider: () -> Long = { System.currentTimeMillis() },
         tokenBoundConfiguration: TokenBoundConfiguration? = null,
         dPoPNonceStack: HttpClient.DPoPNonceStack = HttpClient.DPoPNonceStack(),
         applicationContext: Context? = null
      ) : this(
         tokenEndpointUri,
         clientId,
         isAllowedUri,
         keyStoreAlias,
         minTokenTtl,
         connectionProvider,
         useAttestation,
         clientAuthenticationMethodConfiguration,
         currentTimeMillisProvider,
         tokenBoundConfiguration,
         dPoPNonceStack
      ) {
         this.applicationContext = applicationContext
      }

      companion object {

         const val PREFIX_ALIAS = "Haapi_"
      }
   }

   // Parsed token endpoint reply; expiresOn is an absolute instant computed from the relative
   // expires_in.
   private data class TokenResponse(
      val accessToken: String,
      val expiresOn: Instant
   )

   // The cached token state. dpopHelper keeps the key pair the token is bound to, so every later
   // proof is signed with that key. dpopNonce is mutable so a nonce from a caller can replace the
   // cached one without fetching a new token.
   @Parcelize
   data class DpopAccessTokenInfo(
      val accessTokenString: String,
      val expiresOn: Instant,
      val dpopHelper: DpopHelper,
      var dpopNonce: String?,
      val keyPairAlias: String
   ) : Parcelable

   // Cached token; read and written under dpopAccessInfoLock, and null when nothing is cached.
   @IgnoredOnParcel
   private var dpopAccessInfo: DpopAccessTokenInfo? = null
   // Serializes getDpopTokensFor, clear and close, so concurrent callers never fetch two tokens at
   // once and never see a half-updated cache.
   @IgnoredOnParcel
   private val dpopAccessInfoLock = ReentrantLock()
   // Set only by close and checked only by getDpopTokensFor; clear does not reset it.
   @IgnoredOnParcel
   private var closed = false

   // Checks the configuration before claiming the alias, so a rejected configuration never
   // occupies an alias.
   init {
      if (config.clientAuthenticationMethodConfiguration is ClientAuthenticationMethodConfiguration.None &&
         !config.useAttestation) { throw IllegalArgumentException("If ClientAuthenticationMethodConfiguration is None then attestation needs to be enabled.") }
      // putIfAbsent returns the manager already holding the alias; a non-null result means this
      // instance is not registered and construction fails.
      tokenManagersByAlias.putIfAbsent(config.keyStoreAlias, this)
         ?.let {
            throw IllegalArgumentException("KeyStore alias '${config.keyStoreAlias}' is in use")
         }
   }

   // Read without taking the lock; null before the first token, after clear and after close.
   val dpopHelper: DpopHelper?
      get() = dpopAccessInfo?.dpopHelper

   /**
    * Gets an [DpopAccessAndProofTokens] for the provided HTTP method, URI.
    *
    * @param method DPoP HTTP method.
    * @param uri DPoP URI.
    * @param dpopNonce DPoP Nonce token.
    *
    * @return [DpopAccessAndProofTokens] object containing the access token string + DPoP proof token string.
    */
   @JvmOverloads
   @Throws(
      HaapiRetryableException::class,
      HaapiUnrecoverableException::class,
      IllegalStateException::class,
      Exception::class
   )
   // Example: with minTokenTtl 10 s, a cached token expiring 8 s from now fails the check because
   // now + 10 s is later than expiresOn, so a fresh token is fetched. A non-null dpopNonce
   // overwrites the cached nonce; a null one keeps it.
   fun getDpopTokensFor(method: String, uri: URI, dpopNonce: String? = null): DpopAccessAndProofTokens {

      HaapiLogger.info(javaClass, DriverFollowUpTag.HAAPI_DRIVER_FLOW, "Fetching a Haapi Access Token.")
      // The closed check, the cache lookup, any refresh and the proof signing all happen under one
      // lock, so close cannot interleave with a refresh.
      dpopAccessInfoLock.withLock {
         throwIfClosed()
         // The comparison is inclusive: a token expiring exactly minTokenTtl from now is still
         // reused.
         val accessInfo = dpopAccessInfo?.takeIf { Instant.now() + config.minTokenTtl <= it.expiresOn }
            ?.also {
               HaapiLogger.info(javaClass, DriverFollowUpTag.HAAPI_DRIVER_FLOW, "Using existing HAAPI Access Token.")
               HaapiLogger.debug(
                  javaClass,
                  DriverFollowUpTag.HAAPI_DRIVER_ATTESTATION,
                  "Using existing HAAPI Access Token: %s",
                  mapOf("alias" to it.keyPairAlias, "dpopNonce" to dpopNonce, "expiresOn" to it.expiresOn)
               )
               // A null argument never erases a nonce learned earlier.
               if (dpopNonce != null) {
                  it.dpopNonce = dpopNonce
               }
            } ?: getFreshToken(dpopNonce).also { this@HaapiTokenManager.dpopAccessInfo = it }

         // Each call signs a new proof bound to this method, URI, current nonce and access token,
         // while the access token itself is shared between calls.
         val proofToken = accessInfo.dpopHelper.generateProofToken(
            method,
            uri,
            accessInfo.dpopNonce,
            accessInfo.accessTokenString
         )

         // The returned nonce is the one the proof was signed with.
         return DpopAccessAndProofTokens(accessInfo.accessTokenString, proofToken, accessInfo.dpopNonce)
      }
   }

   /**
    * Clears the current Access Token information.
    */
   fun clear() {
      // Drops the cached token and the HTTP client's stored nonce, so the next call fetches a
      // fresh token. The manager stays usable and keeps its alias.
      dpopAccessInfoLock.withLock {
         dpopAccessInfo = null
         httpClient.clearDpopNonce()
         HaapiLogger.info(javaClass, DriverFollowUpTag.HAAPI_DRIVER_FLOW, "HaapiTokenManager state cleared.")
      }
   }

   /**
    * Clears the current state and does NOT allow for further interaction.
    */
   override fun close() {
      // After this, getDpopTokensFor throws IllegalStateException.
      dpopAccessInfoLock.withLock {
         closed = true
         dpopAccessInfo = null
         // remove(key, value) deletes the entry only if it still maps to this instance, so closing
         // never unregisters another manager with the same alias.
         tokenManagersByAlias.remove(config.keyStoreAlias, this)
         HaapiLogger.info(javaClass, DriverFollowUpTag.HAAPI_DRIVER_FLOW, "HaapiTokenManager is closed.")
      }
   }

   /**
    * Makes a request against the Token Endpoint in order to acquire Haapi Access Tokens. If Device Attestation
    * is enabled, will fetch a new Challenge, generate a Key Pair from that Challenge, and request a new Haapi Access
    * Token.
    *
    * If Device Attestation is NOT enabled, then will generate a [KeyPair] and request a new Haapi Access Token.
    *
    * @param nonce DPoP Nonce token.
    *
    * @return Instance of [DpopAccessTokenInfo] containing Haapi Access Token data.
    * @throws HaapiRetryableException Error from Identity Server.
    * @throws HaapiUnrecoverableException Error from Identity Server or from failed key pair generation.
    * @throws IdsvrHaapiException Error from Identity Server.
    */
   @Throws(
      HaapiUnrecoverableException::class,
      HaapiRetryableException::class,
      IdsvrHaapiException::class,
      Exception::class
   )
   // Runs only from getDpopTokensFor with the lock already held, so its own writes to
   // dpopAccessInfo need no further locking.
   private fun getFreshToken(
      nonce: String?
   ): DpopAccessTokenInfo {
      HaapiLogger.info(javaClass, DriverFollowUpTag.HAAPI_DRIVER_FLOW, "Requesting a fresh HAAPI Access Token.")
      // The token-bound alias, if configured, takes precedence over the keystore alias for every
      // generated key pair.
      val tokenBoundKeyAlias = config.tokenBoundConfiguration?.keyAlias ?: config.keyStoreAlias
      val logDpopToken: (DpopAccessTokenInfo, String) -> Unit = { dpopAccessInfo, msg ->
         HaapiLogger.debug(
            javaClass,
            DriverFollowUpTag.HAAPI_DRIVER_ATTESTATION,
            "$msg: %s",
            mapOf(
               "alias" to dpopAccessInfo.keyPairAlias,
               "dpopNonce" to dpopAccessInfo.dpopNonce,
               "expiresOn" to dpopAccessInfo.expiresOn
            )
         )
      }
      // Attestation path; the order is fixed: the challenge must exist before the key is
      // generated, and the key's certificate chain must exist before the CAT request.
      if (config.useAttestation) {
         HaapiLogger.info(
            javaClass,
            DriverFollowUpTag.HAAPI_DRIVER_FLOW,
            "Request HAAPI Access Token using Device Attestation."
         )
         // Shares this manager's httpClient, so the interceptors and the nonce stack apply to
         // challenge and CAT calls too.
         val catClient = CatClient(config.tokenEndpointUri, config.clientId, httpClient)
         val challengeResponse = catClient.requestChallenge()

         HaapiLogger.info(javaClass, DriverFollowUpTag.HAAPI_DRIVER_FLOW, "Generating attested KeyPair.")
         // The challenge hash is passed in with the alias so the attested key is generated against
         // this server challenge.
         val keyPairInfo = attestedKeyPairGenerator.generate(challengeResponse.challengeHash, tokenBoundKeyAlias)

         // Sends the challenge string back together with the key's certificate chain.
         val catResponse = catClient.requestCat(
            challenge = challengeResponse.challengeString,
            certChain = keyPairInfo.certificateChain
         )

         // With no client authentication, the CAT itself is the client assertion; with any other
         // method, the client authenticates through authenticationMethod and the CAT goes in
         // client_attestation.
         val additionalBody = when (config.clientAuthenticationMethodConfiguration) {
            is ClientAuthenticationMethodConfiguration.None -> mapOf(
               "client_assertion_type" to "urn:se:braveto:attestation:client",
               "client_assertion" to catResponse.cat
            )

            else -> mapOf(
               "client_attestation" to catResponse.cat
            )
         }

         // Uses the nonce returned by the CAT response; a nonce demand on this path is not retried
         // here and propagates to the caller.
         return requestDpopAccessTokenInfo(
            additionalBody = additionalBody,
            keyPair = keyPairInfo.keyPair,
            keyPairAlias = tokenBoundKeyAlias,
            algorithm = keyPairAlgorithmConfig.jwtAlgorithmName,
            dpopNonce = catResponse.dpopNonce
         ).also {
            // Also stores the result here; getDpopTokensFor then assigns the same object again.
            dpopAccessInfo = it
            HaapiLogger.info(
               javaClass,
               DriverFollowUpTag.HAAPI_DRIVER_FLOW,
               "Successfully finished request HAAPI Access Token using Device Attestation."
            )
            logDpopToken(it, "Got HAAPI Access Token using Device Attestation.")
         }
      } else {
         HaapiLogger.info(javaClass, DriverFollowUpTag.HAAPI_DRIVER_FLOW, "Requesting a HAAPI Access Token using DCR.")
         // Key fallback chain: first a keystore key; on KeyStoreException, the storage-backed
         // generator when a token-bound configuration exists, otherwise an in-memory key from
         // genKeyPairGenerator.
         val keyPair = try {
            attestedKeyPairGenerator.generateKeyPair(tokenBoundKeyAlias)
         } catch (keyStoreException: HaapiUnrecoverableException.KeyStoreException) {
            HaapiLogger.error(
               javaClass,
               DriverFollowUpTag.HAAPI_DRIVER_FLOW,
               "Failed to generate KeyStore KeyPair for DCR use.",
               keyStoreException
            )
            // Only UnsupportedHaapiException is logged here before it is rethrown; other
            // exceptions from the fallback propagate without a log entry.
            try {
               keyPairGeneratorStorage?.generateKeyPair(tokenBoundKeyAlias) ?: genKeyPairGenerator.genKeyPair()
            } catch (unsupportedHaapiException: HaapiUnrecoverableException.UnsupportedHaapiException) {
               HaapiLogger.error(
                  javaClass,
                  DriverFollowUpTag.HAAPI_DRIVER_FLOW,
                  "Failed to generate Storage KeyPair for DCR use.",
                  unsupportedHaapiException
               )
               throw unsupportedHaapiException
            }
         }
         // First attempt uses the caller's nonce, which may be null.
         try {
            return requestDpopAccessTokenInfo(
               additionalBody = emptyMap(),
               keyPair = keyPair,
               keyPairAlias = tokenBoundKeyAlias,
               algorithm = keyPairAlgorithmConfig.jwtAlgorithmName,
               dpopNonce = nonce
            ).also {
               dpopAccessInfo = it
               HaapiLogger.info(
                  javaClass,
                  DriverFollowUpTag.HAAPI_DRIVER_FLOW,
                  "Successfully finished request HAAPI Access Token using DCR."
               )
               logDpopToken(it, "Got HAAPI Access Token using DCR.")
            }
         } catch (dpopNonceException: HaapiRetryableException.UseDpopNonceException) {
            // One retry with the nonce the server demanded, reusing the same key pair so the key
            // is not generated again.
            HaapiLogger.info(
               javaClass,
               DriverFollowUpTag.HAAPI_DRIVER_FLOW,
               "Received new nonce when requesting Haapi Access Token. Refreshing and retrying."
            )
            try {
               return requestDpopAccessTokenInfo(
                  additionalBody = emptyMap(),
                  keyPair = keyPair,
                  keyPairAlias = tokenBoundKeyAlias,
                  algorithm = keyPairAlgorithmConfig.jwtAlgorithmName,
                  dpopNonce = dpopNonceException.dpopNonce
               ).also {
                  dpopAccessInfo = it
                  logDpopToken(it, "Got HAAPI Access Token after nonce refresh.")
               }
            } catch (exception: HaapiRetryableException.UseDpopNonceException) {
               // A second nonce demand in a row ends the attempt; the exception goes to the
               // caller.
               HaapiLogger.error(
                  javaClass,
                  DriverFollowUpTag.HAAPI_DRIVER_FLOW,
                  "Unable to recover from dPop Nonce exception after a retry!",
                  exception
               )
               throw exception
            }
         }
      }
   }

   // Creates a DpopHelper for the key, signs a proof for a POST to the token endpoint with no
   // access token attached, and posts a client_credentials request. On success it returns the
   // parsed token together with that helper; on failure IdsvrHaapiException and
   // HttpClientUnrecoverableException are rethrown unchanged and anything else is wrapped in
   // UnexpectedException.
   private fun requestDpopAccessTokenInfo(
      additionalBody: Map<String, String>,
      keyPair: KeyPair,
      keyPairAlias: String,
      algorithm: String,
      dpopNonce: String?
   ): DpopAccessTokenInfo {
      // This helper becomes part of the returned info, so later resource proofs use the key the
      // token is bound to.
      val dpopEngine = DpopHelper(keyPair, algorithm, config.currentTimeMillisProvider)
      val dpopToken = dpopEngine.generateProofToken("POST", config.tokenEndpointUri, dpopNonce, null)
      val response = httpClient.post(
         url = config.tokenEndpointUri.toURL(),
         headers = mutableMapOf(
            "Accept" to "application/json",
            "User-Agent" to "Android",
            "DPoP" to dpopToken
         ).apply {
            // The risk JWT is derived from the same proof token and helper, so it matches this
            // request's DPoP header.
            riskManager?.let {
               HaapiLogger.info(
                  javaClass,
                  DriverFollowUpTag.HAAPI_DRIVER_FLOW,
                  "Injecting Risk Assessment client information."
               )
               put("Client-Info", it.generateRiskAssessmentJWT(dpopToken, dpopEngine))
            }
         }.map { it.key to it.value }.asSequence().toMap(),
         parameters = mutableMapOf(
            "client_id" to config.clientId,
            "scope" to HAAPI_SCOPE,
            "grant_type" to "client_credentials"
         ).apply {
            // Added after the base parameters, so a key in additionalBody would replace a base
            // parameter of the same name.
            putAll(additionalBody)
         }.map { it.key to it.value }.asSequence().toMap(),
         authenticationMethod = config.authenticationMethod
      )

      return when (response) {
         is HttpClient.Response.Success -> {
            HaapiLogger.info(
               javaClass,
               DriverFollowUpTag.HAAPI_DRIVER_FLOW,
               "Successfully obtained HAAPI Access Token information."
            )
            // Parsing can throw if a field is missing or token_type is not DPoP, and such errors
            // are not wrapped.
            val response = parseTokenResponse(response.response)
            DpopAccessTokenInfo(response.accessToken, response.expiresOn, dpopEngine, dpopNonce, keyPairAlias)
         }
         is HttpClient.Response.Failure -> {
            HaapiLogger.error(
               javaClass,
               DriverFollowUpTag.HAAPI_DRIVER_FLOW,
               "Failure obtaining HAAPI Access Token information.",
               response.throwable
            )
            if (response.throwable is IdsvrHaapiException || response.throwable is HttpClientUnrecoverableException) {
               throw response.throwable
            } else {
               throw HaapiUnrecoverableException.UnexpectedException(
                  response.throwable as Exception,
                  response.errorDescription,
                  response.error
               )
            }
         }
      }
   }

   // getString and getLong throw if a field is missing. Example: expires_in 300 gives expiresOn =
   // now + 300 s, so with the 10 s default the token is reused for about 290 s.
   private fun parseTokenResponse(response: String): TokenResponse =
      JSONObject(response).run {
         val accessToken = getString("access_token")
         val tokenType = getString("token_type")
         val expiresIn = getLong("expires_in")
         // The comparison is exact and case-sensitive; any other value is rejected even when the
         // token itself is present.
         if (tokenType != "DPoP") {
            throw toParsingException("Unexpected token_type: $tokenType")
         }
         val expiresOn = Instant.now().plusSeconds(expiresIn)
         TokenResponse(accessToken, expiresOn)
      }

   // Called only while holding dpopAccessInfoLock, so a concurrent close is seen here.
   private fun throwIfClosed() {
      if (closed) {
         throw IllegalStateException("Token manager is closed and cannot be used")
      }
   }

   companion object {

      /**
       * Probes the device by generating an attested ES256 key under a fixed alias and then
       * deleting it. Any exception, including one from the deletion, gives false. Every call
       * performs real keystore work.
       */
      fun canSupportAttestation(): Boolean {
         return when {
            // Below API level 24 (Android N), false is returned without touching the keystore.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.N -> {
               HaapiLogger.info(
                  HaapiTokenManager::class.java,
                  DriverFollowUpTag.HAAPI_DRIVER_FLOW,
                  "Device does not support attestation. API level too low."
               )
               false
            }

            else -> {
               // A fixed 16-byte challenge; the key is deleted right away, so the content is never
               // sent anywhere.
               val dummyChallenge = ByteArray(16) { (it + 1).toByte() }
               val dummyAlias = "canSupportAttestation"

               AttestedKeyPairGenerator(
                  DefaultKeyPairStoreWrapper(),
                  KeyPairAlgorithmConfig.ES256
               ).let {
                  try {
                     it.generate(dummyChallenge, dummyAlias)
                     it.deleteKeyPair(dummyAlias)
                  } catch (exception: Exception) {
                     HaapiLogger.error(
                        HaapiTokenManager::class.java,
                        DriverFollowUpTag.HAAPI_DRIVER_FLOW,
                        "Device does not support attestation due to an exception.",
                        exception
                     )
                     // Non-local return out of the let lambda: it ends canSupportAttestation
                     // itself.
                     return false
                  }
               }
               HaapiLogger.info(
                  HaapiTokenManager::class.java,
                  DriverFollowUpTag.HAAPI_DRIVER_FLOW,
                  "Device supports attestation."
               )
               true
            }
         }
      }
   }
}

/**
 * Scope requested by every token POST.
 */
private const val HAAPI_SCOPE = "urn:se:braveto:scopes:haapi"

/**
 * Default minTokenTtl applied by MutableConfig.toConfig when none is set.
 */
private val DEFAULT_VALIDITY_DELTA = Duration.ofSeconds(10L)

/**
 * Process-wide alias registry. An entry goes away only when its manager is closed, so a manager
 * that is never closed keeps its alias reserved and stays reachable from this map.
 */
private val tokenManagersByAlias = ConcurrentHashMap<String, HaapiTokenManager>()
