/*
 * Carries an OAuth error response, a required code with optional description and URI, as a
 * Parcelable behind the public OauthModel.Error interface.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import android.os.Parcelable

import androidx.compose.runtime.internal.StabilityInferred

import kotlinx.parcelize.Parcelize

import se.braveto.identityserver.haapi.android.ui.widget.models.OauthModel

@Parcelize
@StabilityInferred(parameters = 0)
internal class OauthModelError(
    override val error: String,
    override val errorDescription: String?,
    override val errorUri: String?
) :
    OauthModel.Error,
    Parcelable {

    /**
     * Printing yields toJsonString output rather than the default class name and hash.
     */
    override fun toString(): String {
        return toJsonString()
    }
}
