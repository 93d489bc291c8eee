package se.braveto.identityserver.haapi.android.sdk.models.actions

import android.os.Parcelable
import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable

/**
 * Marker interface to represent actions whose fields are set in the Data object in a [se.braveto.identityserver.haapi.android.sdk.models.Representation]
 *
 * These properties are used to determine which action is present on a HAAPI response
 */
sealed interface RepresentationActionModel : Parcelable, JsonObjectable
