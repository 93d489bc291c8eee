/*
 * Models the outcome of creating an account as a closed set of two immutable variants: success
 * holding the new account's attributes, or failure holding the credential rejection that stopped
 * it.
 */
package se.braveto.identityserver.sdk.service;

import se.braveto.identityserver.sdk.attribute.AccountAttributes;
import se.braveto.identityserver.sdk.service.credential.CredentialUpdateResult;

/**
 * With no permits clause, only the two nested classes may implement this interface, so a switch
 * over them is exhaustive.
 */
public sealed interface AccountCreationResult
{
    /**
     * The account was created
     */
    final class Created implements AccountCreationResult
    {
        private final AccountAttributes _account;

        public Created(AccountAttributes account)
        {
            _account = account;
        }

        public AccountAttributes getAccount()
        {
            return _account;
        }
    }

    final class CredentialRejected implements AccountCreationResult
    {
        /**
         * Keeps the rejection itself so callers can inspect what the credential check returned.
         */
        private final CredentialUpdateResult.Rejected _credentialResult;

        public CredentialRejected(CredentialUpdateResult.Rejected credentialResult)
        {
            _credentialResult = credentialResult;
        }

        public CredentialUpdateResult.Rejected getCredentialResult()
        {
            return _credentialResult;
        }
    }
}
