/*
 * Feeds each kind of credential verification result through a render helper that mimics a plug-in:
 * the outcome class, then the message code and the properties map. It checks the codes, the
 * property maps, ExpiredPassword sharing ResetPassword's code, and RetryAfter turning its Instant
 * into whole epoch seconds.
 */
package se.braveto.identityserver.sdk.service.credential;

import java.time.Instant;
import java.util.Map;

import org.junit.jupiter.api.Test;

import se.braveto.identityserver.sdk.service.credential.results.Accepted;
import se.braveto.identityserver.sdk.service.credential.results.ExpiredPassword;
import se.braveto.identityserver.sdk.service.credential.results.MaxFailedAttempts;
import se.braveto.identityserver.sdk.service.credential.results.ResetPassword;
import se.braveto.identityserver.sdk.service.credential.results.RetryAfter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CredentialVerificationResultsTest
{
    /**
     * What a plug-in does with a verification result: tell the outcome, then give the message key
     * with its properties.
     */
    private static String render(CredentialVerificationResultDetails details)
    {
        // With no default branch, this switch compiles only if these three cases cover every
        // permitted subtype of the details type.
        String outcome = switch (details)
        {
            case CredentialVerificationResultDetails.AcceptedDetails a -> "accepted";
            case CredentialVerificationResultDetails.RequiredActionDetails r -> "action";
            case CredentialVerificationResultDetails.RejectedDetails r -> "rejected";
        };
        // The properties are printed with Map's toString, so an empty map appears as {}.
        return outcome + " " + details.getCode() + " " + details.getProperties();
    }

    @Test
    void tooManyFailedAttemptsIsARejectionWithTheCounts()
    {
        // Argument order is the maximum first, then the current count, as the expected property
        // map shows.
        var details = new MaxFailedAttempts(5, 4);

        assertEquals("rejected credential.rejected.incorrect.max_failed_attempts " + details.getProperties(),
                render(details));
        assertEquals(Map.of("maximumFailedAttempts", 5, "failedAttempts", 4), details.getProperties());
    }

    @Test
    void outcomesCodesAndProperties()
    {
        assertEquals("accepted credential.accepted {}", render(Accepted.INSTANCE));
        assertEquals("action credential.requiredAction.resetPassword {}", render(ResetPassword.INSTANCE));
        // An expired password asks for the same reset as ResetPassword.
        assertEquals("action credential.requiredAction.resetPassword {}", render(ExpiredPassword.INSTANCE));
        // The lockout end is given in whole epoch seconds.
        assertEquals("rejected credential.rejected.retryAfter {lockoutEnd=1700000000}",
                render(new RetryAfter(Instant.ofEpochSecond(1700000000L, 999_000_000))));
    }

    @Test
    void retryAfterWithoutLockoutEndFailsOnItsProperties()
    {
        // A null lockout end is accepted by the constructor, and getCode still works.
        var details = new RetryAfter(null);

        assertEquals("credential.rejected.retryAfter", details.getCode());
        // Only building the properties fails, when the null lockout end is converted.
        assertThrows(NullPointerException.class, details::getProperties);
    }
}
