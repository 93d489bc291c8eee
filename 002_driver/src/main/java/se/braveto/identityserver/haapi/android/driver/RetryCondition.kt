package se.braveto.identityserver.haapi.android.driver

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * An interface for conditions that allows a user to retry an encountered problem.
 */
abstract class RetryCondition : Parcelable {

    /**
     * The problem can be retried immediately.
     */
    @Parcelize
    object Now : RetryCondition()

    /**
     * The problem can be retried when the app is in the foreground.
     */
    @Parcelize
    object WhenAppForeground : RetryCondition()
}
