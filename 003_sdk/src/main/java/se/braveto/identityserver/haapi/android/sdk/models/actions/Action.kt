/*
 * Models a closed set of three action variants (client operation, form and selector), each with an
 * optional properties holder, its own model, a kind and an optional title. All are Parcelable, so
 * they can be passed in Android bundles and intents. JSON is built in layers: the base class
 * writes the shared kind and title, and each variant extends that object with its model and
 * properties. Each variant's toString returns that JSON as text.
 */
package se.braveto.identityserver.haapi.android.sdk.models.actions

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable
import se.braveto.identityserver.haapi.android.sdk.models.Message

sealed class Action : Parcelable, JsonObjectable {

    abstract val kind: ActionKind
    abstract val title: Message?

    override fun toJsonObject(): JSONObject = JSONObject()
        .put("kind", kind.discriminator)
        .put("title", title?.toJsonObject())

    @Parcelize
    data class ClientOperation(
        val properties: Properties?,
        val model: ClientOperationActionModel,
        override val kind: ActionKind,
        override val title: Message?
    ) : Action() {

        @Parcelize
        data class Properties(val rawJsonString: String) : Parcelable, JsonObjectable {

            override fun toJsonObject(): JSONObject = JSONObject().put("rawJsonString", rawJsonString)
            override fun toString(): String = toJsonString()
        }

        override fun toJsonObject(): JSONObject {
            // Calling super first keeps kind and title in the output, and a null properties value
            // leaves out the "properties" key.
            return super.toJsonObject().put("model", model.toJsonObject()).put("properties", properties)
        }

        override fun toString(): String {
            return toJsonString()
        }
    }

    @Parcelize
    data class Form(
        val properties: Properties?,
        val model: FormActionModel,
        override val kind: ActionKind,
        override val title: Message?
    ) : Action() {

        @Parcelize
        data class Properties(
            val authenticatorType: String,
            val rawJsonString: String
        ) : Parcelable, JsonObjectable {

            override fun toJsonObject(): JSONObject =
                JSONObject().put("authenticatorType", authenticatorType).put("rawJsonString", rawJsonString)

            override fun toString(): String {
                return toJsonString()
            }
        }

        override fun toJsonObject(): JSONObject {
            return super.toJsonObject().put("properties", properties).put("model", model.toJsonObject())
        }

        override fun toString(): String {
            return toJsonString()
        }
    }

    @Parcelize
    data class Selector(
        val properties: Properties?,
        val model: SelectorActionModel,
        override val kind: ActionKind,
        override val title: Message?
    ) : Action() {

        @Parcelize
        data class Properties(val rawJsonString: String) : Parcelable, JsonObjectable {

            override fun toJsonObject(): JSONObject = JSONObject().put("rawJsonString", rawJsonString)
            override fun toString(): String = toJsonString()
        }

        override fun toJsonObject(): JSONObject {
            return super.toJsonObject().put("model", model.toJsonObject()).put("properties", properties)
        }

        override fun toString(): String {
            return toJsonString()
        }
    }
}
