package se.braveto.identityserver.haapi.android.driver

import android.os.Parcelable

/**
 * An interface for reading and storing tokens.
 *
 */
interface Storage : Parcelable {

    /**
     * Store a [String]-value under a given [key].
     */
    fun set(value: String, key: String)

    /**
     * Retrieve a [String]-value under a given [key].
     */
    fun get(key: String): String?

    /**
     * Delete a [String]-value under a given [key].
     */
    fun delete(key: String)

    /**
     * Retrieve all the [String]-values and their [key] as a [Map].
     */
    fun getAll(): Map<String, String>
}
