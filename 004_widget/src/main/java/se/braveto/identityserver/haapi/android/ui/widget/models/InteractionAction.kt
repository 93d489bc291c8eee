/*
 * Contract for a parcelable, JSON-serializable action that wraps another Parcelable value.
 */
package se.braveto.identityserver.haapi.android.ui.widget.models

import android.os.Parcelable
import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable

interface InteractionAction : Parcelable, JsonObjectable {

    val action: Parcelable
}
