/*
 * Contract for a parcelable, JSON-serializable error whose message text can be changed or cleared.
 */
package se.braveto.identityserver.haapi.android.ui.widget.models

import android.os.Parcelable
import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable

interface InteractionError : Parcelable, JsonObjectable {

    var error: CharSequence?
}
