/*
 * Combines two key pair sources: lookups try the optional one first, then the concrete one, and
 * deletes reach both.
 */
package se.braveto.identityserver.haapi.android.sdk

import se.braveto.identityserver.haapi.android.driver.KeyPairGetDeleting
import java.security.KeyPair
import kotlinx.parcelize.Parcelize

@Parcelize
internal class OAuthKeyPairGetDeleting(
    private val concreteKeyPairGetDeleting: KeyPairGetDeleting,
    private val optionalKeyPairGetDeleting: KeyPairGetDeleting?,
) : KeyPairGetDeleting {
    override fun getKeyPair(alias: String): KeyPair? {
        if (optionalKeyPairGetDeleting != null) {
            // A null here falls through to the concrete source.
            optionalKeyPairGetDeleting.getKeyPair(alias)?.let { return it }
        }
        return concreteKeyPairGetDeleting.getKeyPair(alias)
    }

    override fun deleteKeyPair(alias: String) {
        // Skipped when no optional source exists; the concrete delete still runs.
        optionalKeyPairGetDeleting?.deleteKeyPair(alias)
        concreteKeyPairGetDeleting.deleteKeyPair(alias)
    }
}
