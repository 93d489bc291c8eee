package se.braveto.identityserver.haapi.android.driver

import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

private const val HAAPI_SCOPE = "urn:se:braveto:scopes:haapi"

/**
 * Tokens are treated as expired this long before their real expiry, so one is not sent just as it
 * lapses.
 */
private val DEFAULT_VALIDITY_DELTA = Duration.ofSeconds(10L)

/**
 * One manager per key alias, shared across threads, so every caller using an alias shares the same
 * token state.
 */
private val tokenManagersByAlias = ConcurrentHashMap<String, HaapiTokenManager>()
