/*
 * Holds a mutable string value and a required flag in a parcelable form.
 */
package se.braveto.identityserver.haapi.android.ui.widget.models

import android.os.Parcelable

interface InteractionValue : Parcelable {
    var value: String
    var isRequired: Boolean
}
