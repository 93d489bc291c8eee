package se.braveto.identityserver.sdk.service.authenticationaction;

/**
 * The domain of a linked account, see {@link se.braveto.identityserver.sdk.service.AccountManager}.
 */
public interface AccountDomain
{
}
