/*
 * Exposes ActionParser.parse as a one-argument function reference bound to the given receiver. The
 * function maps each JSONObject to an Action.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action

internal class ParserParseInteractiveStepActions1(receiver: Any) : (JSONObject) -> Any?, FunctionReferenceImpl(
    1,
    receiver,
    ActionParser::class.java,
    "parse",
    "parse(Lorg/json/JSONObject;)Lse/braveto/identityserver/haapi/android/sdk/models/actions/Action;",
    0
) {
    override fun invoke(json: JSONObject): Action {
        // Each call delegates to the receiver's parse. A receiver of any other type throws
        // ClassCastException.
        return (boundReceiver as ActionParser).parse(json)
    }
}
