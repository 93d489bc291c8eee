/*
 * Represents an authorization error response as a problem whose type is always
 * ErrorAuthorizationResponseProblem, serialized as the base problem JSON plus error fields.
 */
package se.braveto.identityserver.haapi.android.sdk.models

import org.json.JSONObject

public data class AuthorizationProblem(
    val error: String,
    val errorDescription: String?,
    override val metadata: Metadata?,
    override val title: Message?,
    override val messages: List<UserMessage>,
    override val links: List<Link>
) : ProblemRepresentation {
    override val type: ProblemType = ProblemType.ErrorAuthorizationResponseProblem

    override fun toJsonObject(): JSONObject {
        return super.toJsonObject()
            .put("error", error)
            .put("errorDescription", errorDescription)
    }

    override fun toString(): String = toJsonString()
}
