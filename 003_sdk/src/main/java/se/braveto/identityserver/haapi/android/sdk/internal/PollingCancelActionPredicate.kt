/*
 * Tests whether a form action's kind is ActionKind.Cancel, and can be passed anywhere an
 * (Action.Form) -> Boolean function is expected.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.sdk.models.actions.ActionKind

internal object PollingCancelActionPredicate : (Action.Form) -> Boolean {
    override fun invoke(it: Action.Form): Boolean {
        return it.kind is ActionKind.Cancel
    }
}
