/*
 * Binds a LinkParser as a function reference from a JSONObject to a Link. It records the owner
 * class, the method name parse and its JVM signature.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.models.Link

internal class ParserParseInteractiveStepLinks1(receiver: Any) : (JSONObject) -> Any?, FunctionReferenceImpl(
    1,
    receiver,
    LinkParser::class.java,
    "parse",
    "parse(Lorg/json/JSONObject;)Lse/braveto/identityserver/haapi/android/sdk/models/Link;",
    0
) {
    override fun invoke(json: JSONObject): Link {
        // The stored receiver must be a LinkParser, otherwise this cast throws.
        return (boundReceiver as LinkParser).parse(json)
    }
}
