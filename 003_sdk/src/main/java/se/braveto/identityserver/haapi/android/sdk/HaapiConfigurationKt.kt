/*
 * Supplies the defaults HaapiConfiguration falls back to.
 */
package se.braveto.identityserver.haapi.android.sdk

import java.time.Duration

internal const val DEFAULT_KEY_STORE_ALIAS = "haapi-entry-alias"

/**
 * Ten-second default for the minimum token lifetime.
 */
internal val DEFAULT_MIN_TOKEN_TTL: Duration =
    Duration.ofSeconds(10)
