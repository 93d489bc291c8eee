/*
 * Turns one invalid field into an error-styled InfoMessage, using its literal detail as text and
 * its name and reason as key and reason.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import se.braveto.identityserver.haapi.android.sdk.models.InvalidInputProblem
import se.braveto.identityserver.haapi.android.ui.widget.models.InfoMessageModel
import se.braveto.identityserver.haapi.android.ui.widget.models.MessageStyleAttribute

class InvalidInputProblemToInfoMessageModelMapper : Mapper<InvalidInputProblem.InvalidField, InfoMessageModel> {

    override fun map(input: InvalidInputProblem.InvalidField): InfoMessageModel {
        return InfoMessage(input.detail.literal, MessageStyleAttribute.ERROR, input.name, input.reason)
    }
}
