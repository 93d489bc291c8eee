/*
 * Turns a UserMessageParser receiver into a function from one JSONObject to a UserMessage. It also
 * carries metadata that names UserMessageParser.parse and its JVM signature.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.models.UserMessage

internal class ParserParseInteractiveStep2(receiver: Any) : (JSONObject) -> Any?, FunctionReferenceImpl(
    1,
    receiver,
    UserMessageParser::class.java,
    "parse",
    "parse(Lorg/json/JSONObject;)Lse/braveto/identityserver/haapi/android/sdk/models/UserMessage;",
    0
) {
    override fun invoke(json: JSONObject): UserMessage {
        // The cast throws ClassCastException when the receiver is not a UserMessageParser.
        return (boundReceiver as UserMessageParser).parse(json)
    }
}
