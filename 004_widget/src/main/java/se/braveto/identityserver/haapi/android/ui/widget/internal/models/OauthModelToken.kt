/*
 * Carries a successful OAuth token response as a Parcelable behind OauthModel.Token; only
 * accessToken and the Duration expiresIn are required, and as a non-data class it compares by
 * identity.
 */
package se.braveto.identityserver.haapi.android.ui.widget.internal.models

import android.os.Parcelable

import androidx.compose.runtime.internal.StabilityInferred

import java.time.Duration

import kotlinx.parcelize.Parcelize

import se.braveto.identityserver.haapi.android.ui.widget.models.OauthModel

@Parcelize
@StabilityInferred(parameters = 0)
internal class OauthModelToken(
    override val accessToken: String,
    override val tokenType: String?,
    override val scope: String?,
    override val expiresIn: Duration,
    override val refreshToken: String?,
    override val idToken: String?
) :
    OauthModel.Token,
    Parcelable {

    /**
     * The text form is toJsonString output.
     */
    override fun toString(): String {
        return toJsonString()
    }
}
