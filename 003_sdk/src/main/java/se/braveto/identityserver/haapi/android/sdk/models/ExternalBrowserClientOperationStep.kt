/*
 * Models a client-operation step that hands off to an external browser. It builds the URI to
 * launch for a given redirect target. It turns the parameters carried by an Intent into values for
 * the continue form's Context fields. Actions other than client operations are exposed separately
 * for presentation, and JSON output adds the action model to the base representation.
 */
package se.braveto.identityserver.haapi.android.sdk.models

import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import org.json.JSONObject
import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.sdk.internal.SdkFollowUpTag
import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel
import se.braveto.identityserver.haapi.android.sdk.models.actions.FormActionModel
import se.braveto.identityserver.haapi.android.sdk.models.actions.FormField
import se.braveto.identityserver.haapi.android.sdk.util.extractParameters

@Parcelize
data class ExternalBrowserClientOperationStep(
    override val actionModel: ClientOperationActionModel.ExternalBrowser,
    override val metadata: Metadata?,
    override val type: RepresentationType,
    override val actions: List<Action>,
    override val properties: Properties?
) : HaapiRepresentation, ClientOperationStep, Parcelable {
    fun uriToLaunch(redirectTo: String): Uri = actionModel.uriToLaunch(redirectTo)
    /**
     * Only the Context fields of the continue form are read. Each one is looked up by name in the
     * parameters extracted from the intent. Missing or blank values are logged at debug level and
     * skipped, so the result may be empty. For example, fields a and b with a=x and b="" yield
     * {a=x}.
     */
    fun buildParameters(intent: Intent): Map<String, Any> {
        val formattedParams = mutableMapOf<String, Any>()
        val intentDataMap = intent.extractParameters()

        continueFormActionModel.fields.filterIsInstance<FormField.Context>().forEach {
            val value = intentDataMap[it.name]
            if (value.isNullOrBlank()) {
                HaapiLogger.debug(this::class.java, SdkFollowUpTag.HAAPI_SDK_FLOW, "There is no value for ${it.name}.")
            } else {
                formattedParams[it.name] = value
            }
        }
        return formattedParams
    }

    /**
     * Like messages below, this is fixed as empty and excluded from the parcel.
     */
    @IgnoredOnParcel
    override val links: List<Link> = emptyList()

    @IgnoredOnParcel
    override val messages: List<UserMessage> = emptyList()

    /**
     * Removes the ClientOperation actions, leaving only the actions that should be presented.
     */
    val actionsToPresent: List<Action>
        get() = actions.filter { it !is Action.ClientOperation }

    /**
     * Takes the first Form action among the continue actions. first() throws
     * NoSuchElementException if there is none, and buildParameters depends on this value.
     */
    val continueFormActionModel: FormActionModel
        get() = actionModel.continueActions.filterIsInstance<Action.Form>().first().model

    /**
     * Adds the action model's JSON under "actionModel" to the HaapiRepresentation default output.
     */
    override fun toJsonObject(): JSONObject = super<HaapiRepresentation>.toJsonObject().also {
        it.put("actionModel", actionModel.toJsonObject())
    }

    override fun toString(): String = toJsonString()
    override fun toJsonString(): String = super<HaapiRepresentation>.toJsonString()
}
