/*
 * Describes a link shown in templates, with its text, target and relation, a parcelable action,
 * and its JSON form.
 */
package se.braveto.identityserver.haapi.android.ui.widget.models

import android.os.Parcelable
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable

/**
 * This the model that will be used within the templates as link items
 */
interface LinkItemModel : Parcelable, JsonObjectable {

    /**
     * This has a single method, so a lambda can be passed wherever following a chosen link must be
     * handled.
     */
    fun interface Callback {
        fun followLinkItemModel(linkItemModel: LinkItemModel)
    }

    val text: CharSequence?

    val href: String
    val rel: String
    val type: String?
    val action: Parcelable

    /**
     * Writes only text, href, rel and type and leaves action out. A null text or type leaves that
     * key absent, because put with a null value removes the mapping.
     */
    override fun toJsonObject(): JSONObject =
        JSONObject()
            .put("text", text)
            .put("href", href)
            .put("rel", rel)
            .put("type", type)
}
