package se.braveto.identityserver.haapi.android.ui.widget.layouts

import se.braveto.identityserver.haapi.android.sdk.models.AuthenticatorSelectorStep
import se.braveto.identityserver.haapi.android.ui.widget.internal.adapters.InteractionItemButton
import se.braveto.identityserver.haapi.android.ui.widget.internal.adapters.InteractionItemButtonType
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.Mapper

/**
 * An authenticator option as a button that submits the option's form, with the drawable that
 * [imageResourceIdProvider] finds for the option's type.
 */
internal class AuthenticatorOptionsToInteractionItemButton(
    private val imageResourceIdProvider: (String) -> Int?
) : Mapper<AuthenticatorSelectorStep.AuthenticatorOption, InteractionItemButton> {

    /**
     * An untyped option is keyed by its title and gets no image. The provider is only asked for
     * typed options and may return null.
     */
    override fun map(input: AuthenticatorSelectorStep.AuthenticatorOption): InteractionItemButton = InteractionItemButton(
        input.type ?: input.title.literal,
        input.title.literal,
        input.action.model,
        InteractionItemButtonType.SECONDARY,
        input.type?.let(imageResourceIdProvider)
    )
}
