package se.braveto.identityserver.haapi.android.sdk.internal

import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.sdk.models.actions.ActionKind

/**
 * Matches both continue and redirect kinds, so a polling step's continue action may be either one.
 */
internal object PollingFormActionPredicate : (Action.Form) -> Boolean {
    override fun invoke(it: Action.Form): Boolean {
        return it.kind is ActionKind.Continue || it.kind is ActionKind.Redirect
    }
}
