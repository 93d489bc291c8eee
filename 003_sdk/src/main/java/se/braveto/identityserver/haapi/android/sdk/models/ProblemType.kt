package se.braveto.identityserver.haapi.android.sdk.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import se.braveto.identityserver.haapi.android.sdk.internal.StringToGeneric

/**
 * Represents the various types of errors that can be returned by HAAPI.
 */
sealed class ProblemType(override val discriminator: String) : EnumLike, Parcelable {

    /**
     * User Authentication credentials did not authenticate the user.
     */
    @Parcelize
    object IncorrectCredentialsProblem : ProblemType("https://braveto.se/problems/incorrect-credentials")

    /**
     * An unexpected error occurred.
     */
    @Parcelize
    object UnexpectedProblem : ProblemType("https://braveto.se/problems/unexpected")

    /**
     * Generic authentication failure reported by the system.
     */
    @Parcelize
    object AuthenticationFailedProblem : ProblemType("https://braveto.se/problems/authentication-failed")

    /**
     * Generic error that requires the user's attention.
     */
    @Parcelize
    object GenericUserProblem : ProblemType("https://braveto.se/problems/generic-user-error")

    /**
     * User's authentication and transaction credentials cannot be verified as being for the same user.
     */
    @Parcelize
    object SessionAndAccessTokenMismatchProblem : ProblemType("https://braveto.se/problems/mismatch-between-session-and-access-token")

    /**
     * The submitted input was invalid.
     */
    @Parcelize
    object InvalidInputProblem : ProblemType("https://braveto.se/problems/invalid-input")

    /**
     * Too many attempts were made.
     */
    @Parcelize
    object TooManyAttemptsProblem : ProblemType("https://braveto.se/problems/too-many-attempts")

    /**
     * The authorization response contained an error.
     */
    @Parcelize
    object ErrorAuthorizationResponseProblem : ProblemType("https://braveto.se/problems/error-authorization-response")

    /**
     * Represents generic or unknown errors.
     */
    @Parcelize
    data class Other(val value: String) : ProblemType(value)

    /**
     * Maps a problem-type string to its known singleton, or to Other when no known type matches.
     * Matching is exact and case-sensitive, so a string that differs only in case or has a
     * trailing slash becomes Other rather than a known type. The result is never null, and an
     * empty string also yields Other.
     */
    internal companion object : StringToGeneric<ProblemType> {
        /**
         * Every known object must be listed here, or its string will parse as Other. In that case
         * equality checks against the object would fail even though the discriminator is the same.
         */
        override fun fromString(string: String): ProblemType {
            return when (string) {
                IncorrectCredentialsProblem.discriminator -> IncorrectCredentialsProblem
                UnexpectedProblem.discriminator -> UnexpectedProblem
                AuthenticationFailedProblem.discriminator -> AuthenticationFailedProblem
                GenericUserProblem.discriminator -> GenericUserProblem
                SessionAndAccessTokenMismatchProblem.discriminator -> SessionAndAccessTokenMismatchProblem
                InvalidInputProblem.discriminator -> InvalidInputProblem
                TooManyAttemptsProblem.discriminator -> TooManyAttemptsProblem
                // Other keeps the raw string as its discriminator, so an unknown type can still be
                // read back, compared and parcelled unchanged.
                ErrorAuthorizationResponseProblem.discriminator -> ErrorAuthorizationResponseProblem
                else -> Other(string)
            }
        }
    }
}
