package se.braveto.identityserver.haapi.android.sdk.models

import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable

/**
 * Base of every response: a representation, a client operation step or a problem. Subtypes extend
 * the JSONObject it returns instead of starting a new one.
 */
sealed interface HaapiResponse : JsonObjectable {
    /**
     * The metadata that form this Representation object.
     */
    val metadata: Metadata?

    override fun toJsonObject(): JSONObject = JSONObject()
        .put("metadata", metadata?.toJsonObject())

    /**
     * A null metadata is dropped, so "{}" is the smallest output.
     */
    override fun toJsonString() = super.toJsonString()
}
