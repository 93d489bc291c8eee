/*
 * Turns a problem JSON object into one of three ProblemRepresentation models, chosen by its
 * required "type" string. InvalidInputProblem is used for invalid input, AuthorizationProblem for
 * authorization-response errors, and Problem for the rest, including any ProblemType.Other. All
 * three read metadata, title, messages and links through the same helper calls, and the two
 * subclasses add their own fields. InvalidFieldParser parses each invalid-field entry.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

import org.json.JSONObject
import se.braveto.identityserver.haapi.android.sdk.models.AuthorizationProblem
import se.braveto.identityserver.haapi.android.sdk.models.InvalidInputProblem
import se.braveto.identityserver.haapi.android.sdk.models.Problem
import se.braveto.identityserver.haapi.android.sdk.models.ProblemRepresentation
import se.braveto.identityserver.haapi.android.sdk.models.ProblemType

object ProblemParser {
    fun parse(jsonObject: JSONObject): ProblemRepresentation = parsing("Problem") {
        // getString throws when "type" is missing, so every problem must carry one. The when has
        // no else branch, so each ProblemType must be listed here, and a new type needs its own
        // branch.
        when (val type = ProblemType.fromString(jsonObject.getString("type"))) {
            ProblemType.IncorrectCredentialsProblem, ProblemType.UnexpectedProblem,
            ProblemType.AuthenticationFailedProblem, ProblemType.TooManyAttemptsProblem,
            ProblemType.GenericUserProblem, ProblemType.SessionAndAccessTokenMismatchProblem,
            is ProblemType.Other -> Problem(
                type = type,
                metadata = MetadataParser.parse(jsonObject),
                title = jsonObject.messageOpt("title"),
                messages = jsonObject.list("messages", UserMessageParser::parse),
                links = jsonObject.list("links", LinkParser::parse)
            )

            ProblemType.InvalidInputProblem -> {
                InvalidInputProblem(
                    invalidFields = jsonObject.list("invalidFields", InvalidFieldParser::parse),
                    errorDescription = jsonObject.stringOpt("error_description"),
                    metadata = MetadataParser.parse(jsonObject),
                    title = jsonObject.messageOpt("title"),
                    messages = jsonObject.list("messages", UserMessageParser::parse),
                    links = jsonObject.list("links", LinkParser::parse)
                )
            }

            // "error" is read with getString and so is required, while "error_description" is
            // optional.
            ProblemType.ErrorAuthorizationResponseProblem -> {
                AuthorizationProblem(
                    error = jsonObject.getString("error"),
                    errorDescription = jsonObject.stringOpt("error_description"),
                    metadata = MetadataParser.parse(jsonObject),
                    title = jsonObject.messageOpt("title"),
                    messages = jsonObject.list("messages", UserMessageParser::parse),
                    links = jsonObject.list("links", LinkParser::parse)
                )
            }
        }
    }

    object InvalidFieldParser {
        /**
         * Only "name" is required here; "reason" is optional and "detail" goes through message
         * rather than messageOpt.
         */
        fun parse(jsonObject: JSONObject): InvalidInputProblem.InvalidField = parsing("InvalidField") {
            InvalidInputProblem.InvalidField(
                name = jsonObject.getString("name"),
                reason = jsonObject.stringOpt("reason"),
                detail = jsonObject.message("detail")
            )
        }
    }

}
