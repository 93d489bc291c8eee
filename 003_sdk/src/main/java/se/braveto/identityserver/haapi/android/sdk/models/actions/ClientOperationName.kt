package se.braveto.identityserver.haapi.android.sdk.models.actions

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import se.braveto.identityserver.haapi.android.sdk.models.EnumLike

/**
 * [EnumLike] class that represents different, known, [ClientOperationAction]s names.
 *
 * @property discriminator String that represents the discriminator (enum constants)
 */
sealed class ClientOperationName(override val discriminator: String) : EnumLike, Parcelable {

    /**
     * Client operation for an external browser flow.
     */
    @Parcelize
    object ExternalBrowser : ClientOperationName("external-browser-flow")

    /**
     * Client operation for a BankID authentication.
     */
    @Parcelize
    object BankId : ClientOperationName("bankid")

    /**
     * Client operation for an auto activation of an Encap device.
     */
    @Parcelize
    object EncapAutoActivation : ClientOperationName("encap-auto-activation")

    /**
     * Client operation for WebAuthn registration.
     */
    @Parcelize
    object WebAuthnRegistration : ClientOperationName("webauthn-registration")

    /**
     * Client operation for WebAuthn authentication.
     */
    @Parcelize
    object WebAuthnAuthentication : ClientOperationName("webauthn-authentication")

    /**
     * Catch all for other discriminator values.
     */
    @Parcelize
    data class Unknown(val value: String) :
        ClientOperationName(discriminator = value)
}
