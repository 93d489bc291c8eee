/*
 * Flattens any problem representation into a Problem. Extra fields are read only from the two
 * subtypes it knows, InvalidInputProblem and AuthorizationProblem. The handleable type is looked
 * up from the problem type's discriminator.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import se.braveto.identityserver.haapi.android.sdk.models.AuthorizationProblem
import se.braveto.identityserver.haapi.android.sdk.models.InvalidInputProblem
import se.braveto.identityserver.haapi.android.sdk.models.Link
import se.braveto.identityserver.haapi.android.sdk.models.ProblemRepresentation
import se.braveto.identityserver.haapi.android.sdk.models.UserMessage
import se.braveto.identityserver.haapi.android.ui.widget.models.HandleableProblemType
import se.braveto.identityserver.haapi.android.ui.widget.models.InfoMessageModel
import se.braveto.identityserver.haapi.android.ui.widget.models.LinkItemModel
import se.braveto.identityserver.haapi.android.ui.widget.models.UIModel

/**
 * Maps a problem to its model: the errors of invalid fields (keyed by field name) come first, then
 * the problem's messages. The message falls back from the title to the error description to the
 * problem type.
 */
internal class ProblemRepresentationToProblemModelMapper(
    private val invalidFieldsToInfoMessageModels: ListMapper<InvalidInputProblem.InvalidField, InfoMessageModel>,
    private val userMessagesToInfoMessageModels: ListMapper<UserMessage, InfoMessageModel>,
    private val linksToLinkItemModels: ListMapper<Link, LinkItemModel>
) : Mapper<ProblemRepresentation, UIModel.Problem> {

    override fun map(input: ProblemRepresentation): UIModel.Problem {
        // Only an invalid input problem has invalid fields. Any other subtype gives an empty list,
        // so no field errors are added.
        val invalidFields = (input as? InvalidInputProblem)?.invalidFields.orEmpty()
        // An authorization problem falls back from its description to its error code. Other
        // subtypes give null, so the message falls through to the discriminator.
        val errorDescription = when (input) {
            is InvalidInputProblem -> input.errorDescription
            is AuthorizationProblem -> input.errorDescription ?: input.error
            else -> null
        }
        // Example: an authorization problem with no title, error x and no description gives
        // message x and a null formTitle. With title t, both formTitle and message are t.
        return Problem(
            formTitle = input.title?.literal,
            message = input.title?.literal ?: errorDescription ?: input.type.discriminator,
            messageItems = invalidFieldsToInfoMessageModels.map(invalidFields) +
                    userMessagesToInfoMessageModels.map(input.messages),
            linkItems = linksToLinkItemModels.map(input.links),
            handledTypes = HandleableProblemType.of(input.type.discriminator)
        )
    }
}
