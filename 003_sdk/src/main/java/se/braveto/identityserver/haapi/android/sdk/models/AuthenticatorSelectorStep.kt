/*
 * Models an authentication step in which the user picks one of several authenticators, each
 * offered with a title, an optional type and the form action to submit. Its JSON is the base JSON
 * from HaapiRepresentation plus the title and the serialized option list, and toString returns
 * that JSON.
 */
package se.braveto.identityserver.haapi.android.sdk.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable
import se.braveto.identityserver.haapi.android.sdk.internal.toJsonArray
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action

@Parcelize
public data class AuthenticatorSelectorStep(
    val title: Message,
    val authenticators: List<AuthenticatorOption>,
    override val metadata: Metadata?,
    override val actions: List<Action>,
    override val messages: List<UserMessage>,
    override val links: List<Link>,
    override val properties: Properties?
) : HaapiRepresentation {
    /**
     * The type is always AUTHENTICATION_STEP, whatever the constructor receives.
     */
    override val type = RepresentationType.AUTHENTICATION_STEP

    override fun toJsonObject(): JSONObject {
        return super.toJsonObject()
            .put("title", title.toJsonObject())
            .put("authenticators", authenticators.toJsonArray())
    }

    override fun toString(): String = toJsonString()

    @Parcelize
    public data class AuthenticatorOption(
        val title: Message,
        val type: String?,
        val action: Action.Form
    ) : Parcelable, JsonObjectable {
        override fun toJsonObject(): JSONObject {
            return JSONObject()
                .put("title", title.toJsonObject())
                .put("type", type)
                .put("action", action.toJsonObject())
        }
        override fun toString(): String = toJsonString()
    }
}
