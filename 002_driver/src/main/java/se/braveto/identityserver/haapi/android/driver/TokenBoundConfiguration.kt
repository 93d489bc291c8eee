/*
 * Bundles the key alias, key algorithm, storage and clock supplier into one parcelable
 * configuration.
 */
package se.braveto.identityserver.haapi.android.driver

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
class TokenBoundConfiguration(
        val keyAlias: String,
        val keyPairAlgorithmConfig: KeyPairAlgorithmConfig,
        val storage: Storage,
        val currentTimeMillisProvider: () -> Long
) : Parcelable
