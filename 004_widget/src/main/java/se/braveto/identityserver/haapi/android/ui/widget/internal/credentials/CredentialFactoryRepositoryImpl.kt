/*
 * Holds the two factories as a parcelable pair. @Parcelize writes both constructor properties, so
 * each factory must itself be parcelable.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.credentials

import android.os.Parcelable
import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.parcelize.Parcelize

@Parcelize
@StabilityInferred(parameters = 1)
internal open class CredentialFactoryRepositoryImpl(
    override val cmFactory: CredentialFactory,
    override val fido2CredentialFactory: CredentialFactory
) : CredentialFactoryRepository, Parcelable
