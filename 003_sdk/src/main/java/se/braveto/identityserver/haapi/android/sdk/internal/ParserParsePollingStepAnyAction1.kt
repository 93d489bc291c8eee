/*
 * A stateless predicate on form actions. It returns true when the action's kind is Continue or
 * Redirect, and false for every other kind.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.sdk.models.actions.ActionKind

internal object ParserParsePollingStepAnyAction1 : (Action.Form) -> Boolean {
    override fun invoke(it: Action.Form): Boolean {
        return it.kind is ActionKind.Continue || it.kind is ActionKind.Redirect
    }
}
