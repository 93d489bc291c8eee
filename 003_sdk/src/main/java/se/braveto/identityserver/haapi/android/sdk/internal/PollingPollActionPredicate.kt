/*
 * Tests whether a form action's kind is ActionKind.Poll; as a function-typed object, it can be
 * passed straight to filters.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.sdk.models.actions.ActionKind

internal object PollingPollActionPredicate : (Action.Form) -> Boolean {
    override fun invoke(it: Action.Form): Boolean {
        return it.kind is ActionKind.Poll
    }
}
