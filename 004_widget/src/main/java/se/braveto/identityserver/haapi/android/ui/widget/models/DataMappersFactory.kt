package se.braveto.identityserver.haapi.android.ui.widget.models

import se.braveto.identityserver.haapi.android.sdk.models.HaapiRepresentation
import se.braveto.identityserver.haapi.android.sdk.models.HaapiResponse
import se.braveto.identityserver.haapi.android.sdk.models.actions.RepresentationActionModel
import se.braveto.identityserver.haapi.android.sdk.models.oauth.TokenResponse
import se.braveto.identityserver.haapi.android.ui.widget.ExperimentalHaapiApi

/**
 * The data mapper factory contract that is used to build the UI models based on the data received from the backend
 */
@ExperimentalHaapiApi
interface DataMappersFactory {

    /** User defined mapper for mapping a [TokenResponse] */
    val mapTokenResponseToOAuth: (TokenResponse) -> OauthModel

    /**
     * User defined mapper for mapping a HAAPI [HaapiResponse]
     * @see UIModel
     */
    @get:Throws(IllegalStateException::class)
    val mapHaapiResponseToModel: (@JvmSuppressWildcards HaapiResponse) -> @JvmSuppressWildcards UIModel

    /**
     * User defined mapper for mapping a [HaapiRepresentation]
     * @see UIModel.Interaction
     */
    @get:Throws(IllegalStateException::class)
    val mapHaapiRepresentationToInteraction: (@JvmSuppressWildcards HaapiRepresentation) -> @JvmSuppressWildcards UIModel.Interaction

    /**
     * User defined mapper for mapping a HAAPI [RepresentationActionModel]
     * @see UIModel.Interaction
     */
    @get:Throws(IllegalStateException::class)
    val mapRepresentationActionModelToInteraction: (@JvmSuppressWildcards RepresentationActionModel) -> @JvmSuppressWildcards UIModel.Interaction
}
