package se.braveto.identityserver.haapi.android.ui.widget.internal

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * The dispatchers the widget runs its coroutines on: network and disk work on [io], view updates
 * on [main]. Tests hand in their own.
 */
class InjectedDispatchers(
    val io: CoroutineDispatcher = Dispatchers.IO,
    val main: CoroutineDispatcher = Dispatchers.Main
)
