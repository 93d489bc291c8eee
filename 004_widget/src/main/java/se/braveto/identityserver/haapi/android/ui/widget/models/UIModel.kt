/*
 * Defines operation, interaction and problem as one sealed family of parcelable UI models that can
 * be rendered as JSON. An operation bundles an optional intent, an interaction, an error
 * interaction and a required problem. Its JSON nests the JSON of the models it holds. Each kind
 * has a representationType that defaults to null and is written only when set.
 */
package se.braveto.identityserver.haapi.android.ui.widget.models

import android.content.Intent
import android.os.Parcelable
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.internal.JsonObjectable

/**
 * Because this interface is sealed, its direct subtypes must be declared in this module and
 * package.
 */
sealed interface UIModel : Parcelable, JsonObjectable {
    interface Operation : UIModel {
        val intent: Intent?
        val interactionModel: Interaction?
        val errorInteractionModel: Interaction?
        val problem: UIModel.Problem

        val representationType: String?
            get() = null

        /**
         * The problem is non-null, so its JSON is always written. A null intent or a null
         * interaction model leaves its key absent.
         */
        override fun toJsonObject(): JSONObject =
            JSONObject()
                .put("intent", intent)
                .put("interactionModel",interactionModel?.toJsonObject())
                .put("errorInteractionModel", errorInteractionModel?.toJsonObject())
                .put("problem", problem.toJsonObject())
                .putOpt("representationType", representationType)
    }

    interface Interaction : UIModel {
        val templateArea: String?
        val viewName: String?

        val representationType: String?
            get() = null

        override fun toJsonObject(): JSONObject =
            JSONObject()
                .put("templateArea", templateArea)
                .put("viewName", viewName)
                .putOpt("representationType", representationType)
    }

    interface Problem : UIModel {
        val title: String?
        val message: String
        /**
         * Defaults to null and goes into the JSON only when an implementation supplies a value.
         */
        val iss: String?
            get() = null

        val representationType: String?
            get() = null

        override fun toJsonObject(): JSONObject =
            JSONObject()
                .put("title", title)
                .put("message", message)
                .putOpt("iss", iss)
                .putOpt("representationType", representationType)
    }
}
