/*
 * Contract for credential repositories to update passwords and verify a subject's password.
 * verifyCredentials is the default entry point. It takes the password from the subject's
 * attributes under the "password" key and hands it, with the subject, to verifyPassword.
 */
package se.braveto.identityserver.sdk.datasource;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.AccountAttributes;
import se.braveto.identityserver.sdk.attribute.AuthenticationAttributes;
import se.braveto.identityserver.sdk.attribute.SubjectAttributes;

/**
 * Data Access Provider to be implemented for Credential Repositories.
 */
public interface CredentialDataAccessProvider extends DataAccessProvider
{
    String CLAIM_PASSWORD = "password";

    void updatePassword(AccountAttributes attributesWithPassword);

    @Nullable
    AuthenticationAttributes verifyPassword(String subject, String password);

    default @Nullable AuthenticationAttributes verifyCredentials(SubjectAttributes subject)
    {

        @Nullable String password = subject.getOptionalValue(CLAIM_PASSWORD, String.class);

        // Without a password value, verifyPassword is never called and the result is null.
        if (password == null) return null;

        return verifyPassword(subject.getSubject(), password);
    }

    boolean customQueryVerifiesPassword();
}
