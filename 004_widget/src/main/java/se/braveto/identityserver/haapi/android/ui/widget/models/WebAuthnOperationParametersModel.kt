/*
 * A type with no members of its own that only requires implementations to be parcelable.
 */
package se.braveto.identityserver.haapi.android.ui.widget.models

import android.os.Parcelable

interface WebAuthnOperationParametersModel : Parcelable {
}
