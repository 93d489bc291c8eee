package se.braveto.identityserver.haapi.android.ui.widget.internal

import androidx.lifecycle.Observer

/**
 * A value posted through LiveData that is handled once: observers re-attached after a
 * configuration change see it as already handled.
 */
open class Event<out T>(private val content: T) {

    /**
     * Only getContentIfNotHandled sets this; peekContent never does.
     */
    var hasBeenHandled = false
        private set

    /**
     * Returns the content the first time, then null.
     */
    fun getContentIfNotHandled(): T? =
        if (hasBeenHandled) {
            null
        } else {
            // Marked before returning, so a second observer of the same event gets null.
            hasBeenHandled = true
            content
        }

    /**
     * Returns the content whether or not it has been handled.
     */
    fun peekContent(): T = content
}

/**
 * Observer that calls [onEventUnhandledContent] only for events not handled yet; a null value,
 * such as a LiveData's initial one, is skipped.
 */
class EventObserver<T>(private val onEventUnhandledContent: (T) -> Unit) : Observer<Event<T>?> {
    override fun onChanged(value: Event<T>?) {
        // An event whose content is null is marked handled but never reaches the callback.
        value?.getContentIfNotHandled()?.let(onEventUnhandledContent)
    }
}
