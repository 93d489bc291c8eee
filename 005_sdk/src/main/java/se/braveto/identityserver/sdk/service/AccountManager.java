package se.braveto.identityserver.sdk.service;

import java.time.Instant;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.attribute.AccountAttributes;
import se.braveto.identityserver.sdk.attribute.SubjectAttributes;
import se.braveto.identityserver.sdk.attribute.scim.v2.extensions.Device;
import se.braveto.identityserver.sdk.attribute.scim.v2.extensions.DeviceAttributes;
import se.braveto.identityserver.sdk.attribute.scim.v2.extensions.LinkedAccount;
import se.braveto.identityserver.sdk.authentication.ActivationResult;
import se.braveto.identityserver.sdk.errors.AccountNotFoundException;
import se.braveto.identityserver.sdk.errors.LinkConflictException;
import se.braveto.identityserver.sdk.service.authenticationaction.AccountDomain;
import se.braveto.identityserver.sdk.service.credential.UserCredentialManager;
import se.braveto.identityserver.sdk.web.alerts.ErrorMessage;

/**
 * This is the externally exposed API for the account manager used by plugins.
 *
 */
public interface AccountManager
{
    /**
     * Gets the id used to identify the {@code AccountManager} in the system
     *
     * @return a unique id that identifies the {@code AccountManager}
     */
    String getId();

    /**
     * Returns whether this {@link AccountManager} supports registration. If it does, the
     * {@link AccountManager#create} API can be called.
     *
     * @return true if this {@link AccountManager} supports registration, false otherwise
     */
    default boolean supportsRegistration()
    {
        // Defaults to false, so an implementation must override this before callers may rely on
        // create().
        return false;
    }

    /**
     * Returns whether this {@link AccountManager} supports setting the password by the user in a second phase
     * after the initial creation of the user account. This is only applicable for {@link AccountManager}s that
     * support user registration. See method {@link AccountManager#supportsRegistration()}.
     *
     * @return true if this {@link AccountManager} supports setting the password after account activation,
     * false otherwise
     */
    default boolean isSetPasswordAfterActivation()
    {
        // Only meaningful when supportsRegistration() is also overridden to return true.
        return false;
    }

    /**
     * Returns whether the {@link se.braveto.identityserver.sdk.attribute.AccountAttributes.UserName} attribute
     * must be mapped from the {@link se.braveto.identityserver.sdk.attribute.AccountAttributes.Email} attribute
     * or from a {@link se.braveto.identityserver.sdk.attribute.Attribute} that is equal to the user's email address.
     * If this method returns {@code true}, then
     *
     * <ol>
     *   <li>the Attribute used for mapping the {@link se.braveto.identityserver.sdk.attribute.AccountAttributes.UserName}
     *       attribute value must be of the same value as the Email attribute value and</li>
     *   <li>the first email address in the provided attributes must be treated as the user name of the registration
     *       request.</li>
     * </ol>
     *
     * If this method returns {@code false}, then there are no restrictions regarding the value of the
     * {@link se.braveto.identityserver.sdk.attribute.AccountAttributes.UserName} attribute.
     */
    default boolean useUsernameAsEmail()
    {
        // When true, registration treats the first email address as the user name, so the two
        // attribute values must match.
        return false;
    }

    /**
     * Requests the creation of a user account filling out the user's account attributes passed as parameters.
     * After successful execution, it returns metadata specific to the implementation of account creation usually
     * containing information to verify the user identity.
     *
     * @param accountAttributes the account attributes as they have been provided in the request.
     * @param contextAttributes the context attributes, for additional context
     * @return the creation result. See {@link ActivationResult}
     */
    ActivationResult initializeActivation(AccountAttributes accountAttributes,
                                          Map<String, Object> contextAttributes);

    /**
     * Activates the account identified by the given activation code.
     *
     * @param activationCode the activation code to use to activate the account
     * @return the activation result.
     */
    ActivationResult activateAccount(String activationCode);

    /**
     * Locates an account by name.
     *
     * @param userName the username to look for
     * @return the account, if it exists, null if not.
     */
    @Nullable
    AccountAttributes getByUserName(String userName);

    /**
     * Locates an account by email.
     *
     * @param emailAddress the email to look for
     * @return the account, if it exists, null if not.
     */
    @Nullable
    AccountAttributes getByEmail(String emailAddress);

    /**
     * Locates an account by phone number.
     *
     * @param phoneNumber the phone number to look for
     * @return the account, if it exists, null if not.
     */
    @Nullable
    AccountAttributes getByPhone(String phoneNumber);

    /**
     * Creates the given account.
     *
     * @param accountAttributes the account attributes.
     * @return the account, updated with any attribute generated by the account storage.
     */
    AccountAttributes createAccount(AccountAttributes accountAttributes);

    /**
     * Creates a new user account in the user store, and returns the newly created account and its status.
     *
     * @param accountAttributes the attributes to use when creating a new account.
     * @return the new account, and its current status.
     * @see AccountAttributes
     * @see AccountCreationResult
     * @see AccountManager#createAccount(AccountAttributes)
     * @see AccountManager#supportsRegistration()
     */
    AccountCreationResult create(AccountAttributes accountAttributes);

    /**
     * Deletes the given account.
     *
     * @param accountAttributes representation of the account to delete
     */
    void deleteAccount(AccountAttributes accountAttributes);

    /**
     * Updates the account represented.
     *
     * @param accountAttributes the {@link AccountAttributes} to set on the account.
     * @return TRUE if the account was modified, otherwise false.
     */
    boolean updateAccount(AccountAttributes accountAttributes);

    /**
     * Checks whether there already exist an account with the given user name and/or email address.
     *
     * @param userName the user name of the account.
     * @param email    the e-mail address of the account
     * @return an {@link Optional} containing an {@link ErrorMessage} detailing the parameter which causes
     * the duplicate account, or {@link Optional#empty()} if no duplicate account was found.
     */
    Optional<ErrorMessage> ensureNonDuplicateAccount(@Nullable String userName, @Nullable String email);

    /**
     * Checks whether there already exist an account with the given user name and/or email address and/or phone number.
     *
     * @param userName    the user name of the account
     * @param email       the e-mail address of the account
     * @param phoneNumber the phoneNumber of the account
     * @return an {@link Optional} containing an {@link ErrorMessage} detailing the parameter which causes
     * the duplicate account, or {@link Optional#empty()} if no duplicate account was found.
     */
    Optional<ErrorMessage> ensureNonDuplicateAccount(@Nullable String userName, @Nullable String email,
                                                     @Nullable String phoneNumber);

    /**
     * Lists the devices registered for the given user name.
     */
    Collection<Device> getDevicesByUserName(String userName);

    /**
     * Optional device details may be null; only the user name and device name are required by this
     * signature.
     */
    void addDeviceForUser(String userName, String nameOfDevice, @Nullable String model,
                          @Nullable String manufacturer, @Nullable String token, @Nullable String alias,
                          @Nullable Instant lastSeen);

    /**
     * Same as the overload above but takes the device details as one attributes object.
     */
    void addDeviceForUser(String userName, DeviceAttributes deviceInfo);

    /**
     * Removes the given device from the given account.
     */
    void deleteDevice(AccountAttributes account, Device device);

    /**
     * Adds a new account link, resolving a {@code subject} in a {@code domain} to {@code linkedSubject}.
     * If {@code force} is {@code true}, an existing link will be replaced by the given link.
     * <p>
     * If an {@link AccountAttributes} is given as subject, a call to
     * {@link #link(AccountAttributes, AccountDomain, SubjectAttributes, boolean)}
     * should be done.
     *
     * @param subjectId      the subject
     * @param linkDomain     the domain to create the link for
     * @param linkedSubject  the subject to associate with the subject
     * @param force          whether the link should be overwritten if it already existed
     * @throws LinkConflictException   if the link already existed and {@code force} was {@code false}
     * @throws AccountNotFoundException if the account doesn't exist
     */
    void link(SubjectAttributes subjectId, AccountDomain linkDomain, SubjectAttributes linkedSubject,
              boolean force)
            throws LinkConflictException, AccountNotFoundException;

    /**
     * Adds a new account link for the given account.
     *
     * @param account        the subject
     * @param linkDomain     the domain to create the link for
     * @param linkedSubject  the subject to associate with the subject
     * @param force          whether the link should be overwritten if it already existed
     * @throws LinkConflictException if the link already existed and {@code force} was {@code false}
     */
    void link(AccountAttributes account, AccountDomain linkDomain, SubjectAttributes linkedSubject,
              boolean force)
            throws LinkConflictException;

    /**
     * Given a domain and a subject, resolve an account.
     *
     * @param linkDomain     the domain of the link
     * @param theirSubject   the subject to use to find an account
     * @return the account linked, or {@code null} if no account exists
     */
    @Nullable
    AccountAttributes resolveLink(AccountDomain linkDomain, SubjectAttributes theirSubject);

    /**
     * Lists all links for an account resolved by the given subject.
     *
     * @param account        the subject
     * @return a collection with all links the given subject is a part of
     * @throws AccountNotFoundException if the given account does not exist
     */
    Collection<LinkedAccount> listLinks(SubjectAttributes account) throws AccountNotFoundException;

    /**
     * Lists all links for an account resolved by the given subject.
     *
     * @param subject        the subject
     * @return a collection with all links the given subject is a part of
     */
    Collection<LinkedAccount> listLinks(AccountAttributes subject);

    /**
     * Deletes the link for an account resolved by the given subject in the given domain.
     *
     * @param subject        the subject
     * @param linkDomain     the domain to delete the link for
     * @param others         the linked subject
     * @return if at least one link was deleted
     */
    boolean deleteLink(AccountAttributes subject, AccountDomain linkDomain, SubjectAttributes others);

    /**
     * Deletes all links for an account resolved by the given subject.
     *
     * @param subject        the subject
     * @return The number of links that was deleted
     */
    int deleteLinks(AccountAttributes subject);

    /**
     * Returns an AccountManager that uses the given credential manager; the signature does not
     * show whether this instance is changed or a new one is built.
     */
    AccountManager withCredentialManager(UserCredentialManager credentialManager);
}
