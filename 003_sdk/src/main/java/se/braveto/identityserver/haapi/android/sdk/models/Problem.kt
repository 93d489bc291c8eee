/*
 * Holds a problem response as plain data; toString returns the JSON text built by the
 * ProblemRepresentation defaults.
 */
package se.braveto.identityserver.haapi.android.sdk.models

data class Problem(
    override val type: ProblemType,
    override val metadata: Metadata?,
    override val title: Message?,
    override val messages: List<UserMessage>,
    override val links: List<Link>
) : ProblemRepresentation {
    override fun toString(): String {
        return toJsonString()
    }
}
