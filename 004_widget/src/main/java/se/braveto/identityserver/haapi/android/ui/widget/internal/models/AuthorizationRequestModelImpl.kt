/*
 * Carries an authorization request's template area, view name and code as a parcelable data class.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import kotlinx.parcelize.Parcelize
import se.braveto.identityserver.haapi.android.ui.widget.models.AuthorizationRequestModel

/**
 * Implementation of [AuthorizationRequestModel].
 */
@Parcelize
internal data class AuthorizationRequestModelImpl(
    override val templateArea: String?,
    override val viewName: String?,
    override val code: String,
) : AuthorizationRequestModel {

    /**
     * Overrides the generated data-class toString, so every string form of the model comes from
     * toJsonString.
     */
    override fun toString(): String = toJsonString()
}
