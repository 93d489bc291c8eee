/*
 * Declares a parcelable callback that receives a value of type T.
 */
package se.braveto.identityserver.haapi.android.driver.internal

import android.os.Parcelable

interface Interceptor<T> : Parcelable {
    fun intercept(value: T)
}
