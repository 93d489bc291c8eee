/*
 * Adapts an ActionParser to a (JSONObject) -> Action function, so the parser can be handed to code
 * that expects a plain function.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action

internal class RedirectionActionsFunction internal constructor(
    private val parser: ActionParser,
) : (JSONObject) -> Action {
    override fun invoke(jsonObject: JSONObject): Action {
        return parser.parse(jsonObject)
    }
}
