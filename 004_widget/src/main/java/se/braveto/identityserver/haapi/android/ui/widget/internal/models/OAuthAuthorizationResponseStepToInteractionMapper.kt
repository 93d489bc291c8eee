package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import se.braveto.identityserver.haapi.android.sdk.models.OAuthAuthorizationResponseStep
import se.braveto.identityserver.haapi.android.ui.widget.models.UIModel

/**
 * Maps the authorization response to the model holding the code to exchange for tokens.
 */
internal class OAuthAuthorizationResponseStepToInteractionMapper :
    Mapper<OAuthAuthorizationResponseStep, UIModel.Interaction> {

    /**
     * Metadata is optional, so the template area and the view name may be null. The code is passed
     * on as received.
     */
    override fun map(input: OAuthAuthorizationResponseStep): UIModel.Interaction = AuthorizationRequestModelImpl(
        input.metadata?.templateArea,
        input.metadata?.viewName,
        input.properties.code
    )
}
