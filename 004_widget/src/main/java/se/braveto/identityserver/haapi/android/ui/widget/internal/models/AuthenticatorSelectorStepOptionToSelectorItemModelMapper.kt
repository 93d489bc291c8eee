package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import se.braveto.identityserver.haapi.android.sdk.models.AuthenticatorSelectorStep
import se.braveto.identityserver.haapi.android.ui.widget.models.SelectorItemModel

/**
 * Maps an authenticator option to a selector item whose action is the option's form; the
 * authenticator type names its icon.
 */
internal class AuthenticatorSelectorStepOptionToSelectorItemModelMapper :
    Mapper<AuthenticatorSelectorStep.AuthenticatorOption, SelectorItemModel> {

    /**
     * The type fills both the second and third argument; the title is required here, with no
     * fallback.
     */
    override fun map(input: AuthenticatorSelectorStep.AuthenticatorOption): SelectorItemModel =
        SelectorOption(input.title.literal, input.type, input.type, input.action.model)
}
