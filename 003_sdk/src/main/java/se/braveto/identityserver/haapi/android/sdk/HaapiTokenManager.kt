package se.braveto.identityserver.haapi.android.sdk

import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

private const val HAAPI_SCOPE = "urn:se:braveto:scopes:haapi"
private const val DEFAULT_KEY_STORE_ALIAS = "haapi-entry-alias"
internal val DEFAULT_VALIDITY_DELTA: Duration = Duration.ofSeconds(10)
/**
 * One token manager per key store alias, shared across threads.
 */
private val tokenManagersByAlias = ConcurrentHashMap<String, HaapiTokenManager>()
