/*
 * Turns one client-operation action JSON object into a typed ClientOperationActionModel, picking
 * the subtype from its "name" string. Each branch reads its own keys from the shared "arguments"
 * object. Each branch also parses "continueActions" and "errorActions" through
 * ActionParser::parse, so nested actions go back through the general action parser. Names that
 * match no branch become a Generic model that keeps the raw arguments.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationName

/**
 * Holds no state, so parse can be called from any caller without setup.
 */
object ClientOperationActionModelParser {

    /**
     * The whole body runs inside parsing, labelled "ClientOperationActionModel", and the value of
     * the when expression is the returned model.
     */
    fun parse(jsonObject: JSONObject): ClientOperationActionModel = parsing("ClientOperationActionModel") {

        // Read before the name is checked, so every branch, Generic included, needs an "arguments"
        // object; org.json's getJSONObject throws JSONException if it is missing or not an object.
        val argsJSONObject: JSONObject = jsonObject.getJSONObject("arguments")
        // The name is matched exactly. For example, "bankid" with href, autoStartToken and
        // redirect in arguments yields BankId.
        when (jsonObject.getString("name")) {
            "external-browser-flow" -> ClientOperationActionModel.ExternalBrowser(
                href = argsJSONObject.getString("href"),
                continueActions = jsonObject.list("continueActions", ActionParser::parse),
                errorActions = jsonObject.list("errorActions", ActionParser::parse)
            )

            "bankid" ->
                ClientOperationActionModel.BankId(
                    href = argsJSONObject.getString("href"),
                    autoStartToken = argsJSONObject.getString("autoStartToken"),
                    redirect = argsJSONObject.getString("redirect"),
                    continueActions = jsonObject.list("continueActions", ActionParser::parse),
                    errorActions = jsonObject.list("errorActions", ActionParser::parse)
                )

            "encap-auto-activation" ->
                ClientOperationActionModel.EncapAutoActivation(
                    href = argsJSONObject.getString("href"),
                    activationCode = argsJSONObject.getString("activationCode"),
                    continueActions = jsonObject.list("continueActions", ActionParser::parse),
                    errorActions = jsonObject.list("errorActions", ActionParser::parse)
                )

            // Every option lookup here uses optJSONObject, so an absent options object or
            // publicKey reaches WebAuthnRegistration.parse as null.
            ClientOperationName.WebAuthnRegistration.discriminator  ->
                ClientOperationActionModel.WebAuthnRegistration.parse(
                    requestJson = argsJSONObject.optJSONObject("credentialCreationOptions")?.optJSONObject("publicKey"),
                    platformJson = argsJSONObject.optJSONObject("platformCredentialCreationOptions")?.optJSONObject("publicKey"),
                    crossPlatformJson = argsJSONObject.optJSONObject("crossPlatformCredentialCreationOptions")?.optJSONObject("publicKey"),
                    continueActions = jsonObject.list("continueActions", ActionParser::parse),
                    errorActions = jsonObject.list("errorActions", ActionParser::parse)
                )

            // Unlike registration, credentialRequestOptions.publicKey is required and throws if
            // absent, and the whole arguments object is passed along too.
            ClientOperationName.WebAuthnAuthentication.discriminator ->
                ClientOperationActionModel.WebAuthnAuthentication.parse(
                    credentialRequestOptionsJson = argsJSONObject.getJSONObject("credentialRequestOptions").getJSONObject("publicKey"),
                    argumentsJson = argsJSONObject,
                    continueActions = jsonObject.list("continueActions", ActionParser::parse),
                    errorActions = jsonObject.list("errorActions", ActionParser::parse)
                )

            else -> ClientOperationActionModel.Generic(
                arguments = argsJSONObject.toString(),
                name = ClientOperationName.Unknown(jsonObject.getString("name")),
                continueActions = jsonObject.list("continueActions", ActionParser::parse),
                errorActions = jsonObject.list("errorActions", ActionParser::parse)
            )
        }
    }
}
