/*
 * Turns action-kind strings into a closed set of values that can be compared and written to a
 * Parcel. Each known string has its own singleton object whose discriminator equals that string.
 * The companion's fromString maps a received string to the matching object, and wraps any other
 * string in Other, so parsing never fails. Because the class is sealed, a when-expression over
 * ActionKind can be checked for every case.
 */
package se.braveto.identityserver.haapi.android.sdk.models.actions

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import se.braveto.identityserver.haapi.android.sdk.internal.StringToGeneric
import se.braveto.identityserver.haapi.android.sdk.models.EnumLike

/**
 * Represents the kind of action type that an authenticator may present.
 *
 * @property discriminator The associated string value (ReceivedAction kind).
 */
sealed class ActionKind(
    override val discriminator: String
) : EnumLike, Parcelable {

    /**
     * These objects are internal, so code outside this module sees only ActionKind and its
     * discriminator, not the individual kinds.
     */
    @Parcelize
    internal object Cancel : ActionKind("cancel")

    @Parcelize
    internal object DeviceOption : ActionKind("device-option")

    @Parcelize
    internal object Login : ActionKind("login")

    @Parcelize
    internal object Continue : ActionKind("continue")

    @Parcelize
    internal object ContinueAutoLogin : ActionKind("continue-auto-login")

    @Parcelize
    internal object DeviceSelector : ActionKind("device-selector")

    @Parcelize
    internal object Redirect : ActionKind("redirect")

    @Parcelize
    internal object AuthenticatorSelector : ActionKind("authenticator-selector")

    @Parcelize
    internal object SelectAuthenticator : ActionKind("select-authenticator")

    @Parcelize
    internal object Poll : ActionKind("poll")

    @Parcelize
    internal object Form : ActionKind("form")

    @Parcelize
    internal object BankIdSameDevice : ActionKind("bankid-same-device")

    @Parcelize
    internal object BankIdOtherDevice : ActionKind("bankid-other-device")

    @Parcelize
    internal object PasswordReset : ActionKind("password-reset")

    @Parcelize
    internal object AccountIdRecovery : ActionKind("account-id-recovery")

    @Parcelize
    internal object UserRegister : ActionKind("user-register")

    /**
     * The discriminator is the raw input, so fromString("foo") gives Other("foo") with
     * discriminator "foo". As a data class, two Other values with the same string are equal.
     */
    @Parcelize
    internal data class Other(val value: String) : ActionKind(value)

    internal companion object : StringToGeneric<ActionKind> {
        override fun fromString(string: String): ActionKind {
            // Matching is exact and case-sensitive, so "Cancel" becomes Other("Cancel"). Each
            // literal here must equal its object's discriminator, or passing that discriminator
            // back through fromString would give Other instead of the object.
            return when (string) {
                "cancel" -> Cancel
                "device-option" -> DeviceOption
                "login" -> Login
                "continue" -> Continue
                "continue-auto-login" -> ContinueAutoLogin
                "device-selector" -> DeviceSelector
                "redirect" -> Redirect
                "authenticator-selector" -> AuthenticatorSelector
                "select-authenticator" -> SelectAuthenticator
                "poll" -> Poll
                "form" -> Form
                "bankid-same-device" -> BankIdSameDevice
                "bankid-other-device" -> BankIdOtherDevice
                "password-reset" -> PasswordReset
                "account-id-recovery" -> AccountIdRecovery
                "user-register" -> UserRegister
                else -> Other(string)
            }
        }
    }
}
