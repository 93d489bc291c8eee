/*
 * Describes an interaction element with a key and a label that can be parcelled between Android
 * components and turned into a JSONObject.
 */
package se.braveto.identityserver.haapi.android.ui.widget.models

import android.os.Parcelable
import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable

interface InteractionItem : Parcelable, JsonObjectable {
    val key: String
    val label: String
}
