/*
 * Obtains and caches a DPoP-bound HAAPI access token for one Android key store alias, and signs a
 * fresh proof token for each request. A token is fetched in a fixed sequence. First it requests a
 * challenge, then generates a key pair attesting the challenge's hash. It trades the certificate
 * chain for a Client Attestation Token, and finally exchanges that token at the token endpoint
 * with a proof signed by the new key. The cached token info and the closed flag are only read or
 * written under one lock, so concurrent callers wait for a single refresh. A process-wide map
 * keeps each alias to a single live manager until close removes it. Settings come from the Kotlin
 * MutableConfig lambda or from the Java-style Builder, and both end in an immutable Config.
 */
package se.braveto.identityserver.haapi.android.sdk

import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import se.braveto.identityserver.haapi.android.sdk.internal.AttestedKeyPairGenerator
import se.braveto.identityserver.haapi.android.sdk.internal.CatClient
import se.braveto.identityserver.haapi.android.sdk.internal.DPoPHelper
import se.braveto.identityserver.haapi.android.sdk.internal.InternalClient
import se.braveto.identityserver.haapi.android.sdk.internal.origin
import org.json.JSONObject
import java.io.Closeable
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.time.Instant
import java.util.concurrent.locks.ReentrantLock
import java.util.function.Function
import kotlin.concurrent.withLock

private const val HAAPI_SCOPE = "urn:se:braveto:scopes:haapi"
/**
 * Default for minTokenTtl: a cached token is reused only while at least this much of its lifetime
 * remains.
 */
internal val DEFAULT_VALIDITY_DELTA: Duration = Duration.ofSeconds(10)
/**
 * Shared by every instance in the process and keyed by key store alias, so two live managers
 * cannot generate and delete keys under the same alias.
 */
private val tokenManagersByAlias = ConcurrentHashMap<String, HaapiTokenManager>()

/**
 * Responsible for getting a HAAPI access token and proof-of-possession information for making
 * HAAPI calls.
 * A client-specific cryptographic key pair and corresponding Client Attestation Token
 * need to be created first, before a HAAPI access token can be used.
 * [HaapiTokenManager] manages that internally, and provides token and proof tokens for registered
 * keys.
 * Remember to call [close] once done with the token manager, to release the registered key.
 * Tokens are refreshed as needed, usually on [getDPoPTokensFor].
 */
class HaapiTokenManager(val config: Config)
    : Closeable
{
    // Kotlin runs init blocks and property initializers in declaration order, so this check runs
    // before the client and generator below are built. putIfAbsent returns the existing manager
    // when the alias is taken, which makes the check and the registration one atomic step.
    init {
        if (tokenManagersByAlias.putIfAbsent(config.keyStoreAlias, this) != null) {
            throw IllegalArgumentException("KeyStore alias '${config.keyStoreAlias}' is in use")
        }
    }

    private val _httpClient = InternalClient(config.connectionProvider)
    private val _attestedKeyPairGenerator = AttestedKeyPairGenerator()

    // Holds the cached token, its expiry and the DPoPHelper for the key it is bound to. It is null
    // until first use and after clear.
    private var _dpopAccessInfo: DPoPAccessTokenInfo? = null
    private val _dpopAccessInfoLock = ReentrantLock()

    // Set once by close and never reset; throwIfClosed reads it.
    private var _closed = false

    // Kotlin entry point. MutableConfig defaults fill whatever the init lambda leaves null; for
    // example, an empty lambda gives alias haapi-entry-alias and a 10 second minimum TTL.
    constructor(
        tokenEndpointUri: URI,
        clientId: String,
        init: MutableConfig.() -> Unit = {}
    ) : this(MutableConfig(tokenEndpointUri, clientId).apply(init).toConfig())

    /**
     * Returns a DPoP access token and a corresponding proof token for that access token for
     * the specified request.
     * Management of the access token is performed internally, and the [DPoPAccessAndProofTokens]
     * that is returned holds the DPoP access token and proof token.
     */
    fun getDPoPTokensFor(
        method: String,
        uri: URI
    ): DPoPAccessAndProofTokens {
        // The whole call holds the lock, so a refresh started by one thread is seen by the others,
        // rather than each of them generating a new key under the same alias.
        _dpopAccessInfoLock.withLock {
            throwIfClosed()
            // The URI check runs before any network use, so a disallowed URI never causes a token
            // fetch.
            if (!config.isAllowedUri(uri))
                throw IllegalArgumentException("URI '$uri' is not allowed for DPoP tokens")

            // The let block always yields a token, so the elvis branch runs only when nothing is
            // cached yet.
            val accessTokenInfo = _dpopAccessInfo?.let {
                // With the default 10 seconds, a token expiring 30 seconds from now is reused,
                // while one expiring in 5 seconds, or already expired, is replaced.
                if (Instant.now() + config.minTokenTtl <= it.expiresOn) {
                    it
                } else {
                    val info = getFreshToken()
                    _dpopAccessInfo = info
                    info
                }
            } ?: getFreshToken().also { _dpopAccessInfo = it }

            // A new proof is signed on every call, even when the access token is reused, because
            // each proof names this specific method and URI.
            return DPoPAccessAndProofTokens(
                accessTokenString = accessTokenInfo.accessTokenString,
                proofTokenString = accessTokenInfo.dpopHelper.generateProofToken(method, uri)
            )
        }
    }

    /**
     * Clears internal state, clearing any previous tokens, and deletes the cryptographic key
     * material from the registered KeyStore.
     */
    fun clear() {
        // Leaves the closed flag alone, so the manager stays usable; the next getDPoPTokensFor
        // call finds no cache and generates a new key and token.
        _dpopAccessInfoLock.withLock {
            _dpopAccessInfo = null
            _attestedKeyPairGenerator.deleteKeyPair(config.keyStoreAlias)
        }
    }

    /**
     * Closes this token manager, deleting cryptographic key material from the registered
     * KeyStore, and making it unusable after this has been called.
     * Calling [close] is required, for [HaapiTokenManager] to release the key registered with
     * the Android key store and allow its alias to be used by another token manager.
     */
    override fun close() {
        _dpopAccessInfoLock.withLock {
            // Repeated calls return here, so the key is deleted and the alias released only once.
            if (_closed) return
            _closed = true

            _attestedKeyPairGenerator.deleteKeyPair(config.keyStoreAlias)
            // The alias is removed after the key is deleted, so another manager can register it
            // only once this key is gone.
            tokenManagersByAlias.remove(config.keyStoreAlias)
        }
    }

    //Always called in a lock and after throwIfClosed
    private fun getFreshToken(): DPoPAccessTokenInfo {
        // The steps depend on each other in order. The challenge hash goes into key generation,
        // and the resulting certificate chain answers the challenge to obtain the CAT. The CAT,
        // together with a proof from the same key, then buys the access token.
        val tokenEndpointUri         = config.tokenEndpointUri
        val httpClient               = _httpClient
        val clientId                 = config.clientId
        val attestedKeyPairGenerator = _attestedKeyPairGenerator

        val catClient = CatClient(tokenEndpointUri, clientId, httpClient)
        val challengeResponse = catClient.requestChallenge()
        // The key is generated under the configured alias, which is the same entry that clear and
        // close delete.
        val generationResult = attestedKeyPairGenerator.generate(challengeResponse.challengeHash, config.keyStoreAlias)
        val certificateChain = generationResult.certificateChain
        val clientAttestationToken = catClient.requestCat(challengeResponse.challengeString, certificateChain)
        val (accessToken, expiresOn) = exchangeCatForAccessToken(
            clientAttestationToken,
            generationResult
        )
        // The key pair that signed the token request is kept for later proofs, since the issued
        // DPoP token is bound to that key.
        val dpopAccessTokenInfo = DPoPAccessTokenInfo(
            accessToken,
            expiresOn,
                DPoPHelper(generationResult.keyPair,
                attestedKeyPairGenerator.keyPairAlgorithmConfig.jwtAlgorithmName)
        )
        _dpopAccessInfo = dpopAccessTokenInfo

        return dpopAccessTokenInfo
    }

    private fun exchangeCatForAccessToken(
        clientAttestationToken: String,
        accessTokenKeyPairInfo: AttestedKeyPairGenerator.GenerationResult
    ): TokenResponse
    {
        // The proof for the token request names POST and the token endpoint URI, matching the
        // request sent below.
        val dpopEngine = DPoPHelper(accessTokenKeyPairInfo.keyPair, _attestedKeyPairGenerator.keyPairAlgorithmConfig.jwtAlgorithmName)
        val proofToken = dpopEngine.generateProofToken("POST", config.tokenEndpointUri)

        // Sends a form-encoded client_credentials grant that uses the CAT as the client assertion;
        // parseTokenResponse then reads the JSON reply.
        val response: String = _httpClient.postAndGetString(
            url     = config.tokenEndpointUri.toURL(),
            headers = sequenceOf(
                "Accept"     to "application/json",
                "User-Agent" to "Android",
                "DPoP"       to proofToken),
            form    = sequenceOf(
                "client_id"             to config.clientId,
                "scope"                 to "urn:se:braveto:scopes:haapi",
                "grant_type"            to "client_credentials",
                "client_assertion_type" to "urn:se:braveto:attestation:client",
                "client_assertion"      to clientAttestationToken
            )
        )

        return parseTokenResponse(response)
    }

    @Suppress("MemberVisibilityCanBePrivate")
    private data class TokenResponse(
        val accessToken: String,
        val expiresOn: Instant
    )

    @Suppress("MemberVisibilityCanBePrivate")
    data class DPoPAccessTokenInfo(
        val accessTokenString: String,
        val expiresOn: Instant,
        val dpopHelper: DPoPHelper
    )

    // org.json's getString and getLong throw JSONException when a field is missing, so all three
    // fields are required.
    private fun parseTokenResponse(response: String): TokenResponse {
        val json = JSONObject(response)
        val accessToken = json.getString("access_token")
        val tokenType = json.getString("token_type")
        val expiresIn = json.getLong("expires_in")

        /**
         * Any other token_type, such as Bearer, fails with UnexpectedTokenAccessException.
         */
        if (tokenType != "DPoP")
            throw UnexpectedTokenAccessException("Unexpected token_type: $tokenType")

        /**
         * Expiry counts from when the response is parsed: expires_in 300 gives the current time
         * plus 300 seconds.
         */
        val expiresOn = Instant.now() + Duration.ofSeconds(expiresIn)
        return TokenResponse(accessToken, expiresOn)
    }

    // Fields left null fall back to defaults in toConfig, while tokenEndpointUri and clientId are
    // fixed at construction.
    @Suppress("MemberVisibilityCanBePrivate")
    class MutableConfig(
        private val tokenEndpointUri: URI,
        private val clientId: String
    ) {
        var isAllowedUri       : ((URI) -> Boolean)?               = null
        var keyStoreAlias      : String?                           = null
        var minTokenTtl        : Duration?                         = null
        var connectionProvider : ((URL) -> HttpURLConnection)?     = null

        fun toConfig(): Config {
            // These local copies let the default isAllowedUri lambda capture the values rather
            // than this MutableConfig.
            val tokenEndpointUri = tokenEndpointUri
            val clientId         = clientId

            // By default, only URIs with the same origin() as the token endpoint are allowed.
            val isAllowedUri = this.isAllowedUri
                ?: { uri: URI -> uri.origin() == tokenEndpointUri.origin() }
            val keyStoreAlias = this.keyStoreAlias ?: "haapi-entry-alias"
            val minTokenTtl = this.minTokenTtl ?: DEFAULT_VALIDITY_DELTA
            // The default opens a plain URL connection and casts it, so a non-HTTP URL fails with
            // ClassCastException.
            val connectionProvider = this.connectionProvider
                ?: { url: URL -> url.openConnection() as HttpURLConnection }

            return Config(
                tokenEndpointUri,
                clientId,
                isAllowedUri,
                keyStoreAlias,
                minTokenTtl,
                connectionProvider
            )
        }
    }

    // Holds fully resolved settings in which every field is non-null.
    @Suppress("MemberVisibilityCanBePrivate")
    class Config(
        val tokenEndpointUri   : URI,
        val clientId           : String,
        val isAllowedUri       : (URI) -> Boolean,
        val keyStoreAlias      : String,
        val minTokenTtl        : Duration,
        val connectionProvider : (URL) -> HttpURLConnection
    )

    // Java-friendly builder: values that are never set stay null and pass through to
    // MutableConfig, which applies the defaults.
    @Suppress("MemberVisibilityCanBePrivate")
    class Builder(
        private val tokenEndpointUri: URI,
        private val clientId: String
    ) {
        private var _isAllowedUri       : ((URI) -> Boolean)?               = null
        private var _keyStoreAlias      : String?                           = null
        private var _minTokenTtl        : Duration?                         = null
        private var _connectionProvider : ((URL) -> HttpURLConnection)?     = null

        /**
         * Despite its name, this sets the isAllowedUri check, which receives full URIs rather than
         * origins.
         */
        fun setIsAllowedOrigin(value: (URI) -> Boolean): Builder { _isAllowedUri       = value; return this }
        @Suppress("unused")
        fun setKeyStoreAlias(value: String            ): Builder { _keyStoreAlias      = value; return this }
        @Suppress("unused")
        fun setMinTokenTtl(value: Duration            ): Builder { _minTokenTtl        = value; return this }
        /**
         * Wraps the Java Function in a Kotlin lambda so that Config holds a single function type.
         */
        @Suppress("unused")
        fun setConnectionProvider(value: Function<URL, HttpURLConnection>): Builder { _connectionProvider = { url: URL -> value.apply(url) }; return this }

        @Suppress("unused")
        fun build(): HaapiTokenManager =
            HaapiTokenManager(tokenEndpointUri, clientId) {
                isAllowedUri       = _isAllowedUri
                keyStoreAlias      = _keyStoreAlias
                minTokenTtl        = _minTokenTtl
                connectionProvider = _connectionProvider
            }
    }

    // Meant to be called with the lock held, as getDPoPTokensFor does.
    private fun throwIfClosed() {
        if (_closed)
            throw IllegalStateException("Token manager is closed and cannot be used")
    }
}
