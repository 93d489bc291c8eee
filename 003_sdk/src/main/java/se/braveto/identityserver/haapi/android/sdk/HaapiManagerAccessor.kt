package se.braveto.identityserver.haapi.android.sdk

import android.os.Parcelable

/**
 * Represents a parcelable class that carries access to HAAPI manager functionality.
 */
interface HaapiManagerAccessor  : Parcelable
