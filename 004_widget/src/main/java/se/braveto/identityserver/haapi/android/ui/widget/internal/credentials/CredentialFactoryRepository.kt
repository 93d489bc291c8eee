/*
 * Exposes the two parcelable credential factories a caller can choose between.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.credentials

import android.os.Parcelable

internal interface CredentialFactoryRepository : Parcelable {
    val cmFactory: CredentialFactory
    val fido2CredentialFactory: CredentialFactory
}
