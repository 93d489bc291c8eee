package se.braveto.identityserver.haapi.android.ui.widget

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.ui.widget.internal.UIWidgetFollowUpTag

/**
 * A handler for uncaught exceptions thrown from within the coroutine scope of the [HaapiFlowViewModel]
 */
internal class HaapiFlowViewModelExceptionHandler(key: CoroutineExceptionHandler.Key,
                                                  private val model: HaapiFlowViewModel) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    /**
     * Handles the exceptions that reached this [CoroutineExceptionHandler], posting the value to the
     * [HaapiFlowViewModel._liveError] field and logging it.
     *
     * @param context The context of the coroutine that threw the exception
     * @param exception The exception that was thrown within the coroutine
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // postValue is used instead of setValue because the handler may run off the main thread;
        // LiveData delivers it on the main thread.
        model._liveError.postValue(exception)
        // Logging happens after posting, so observers get the error even if logging fails.
        HaapiLogger.error(
            HaapiFlowViewModel::class.java,
            UIWidgetFollowUpTag.HAAPI_UI_FLOW,
            "ViewModel caught and handled exception",
            exception)
    }
}
