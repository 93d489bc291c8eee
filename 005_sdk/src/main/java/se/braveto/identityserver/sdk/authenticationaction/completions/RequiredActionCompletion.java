package se.braveto.identityserver.sdk.authenticationaction.completions;

import java.net.URI;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.service.authenticationaction.AuthenticatorDescriptor;

/**
 * A required-action step may either provide a {@link RequiredActionCompletion.Redirect}, or else an object
 * which will trigger IS to prompt, authenticate or register the user.
 */
public abstract class RequiredActionCompletion
{
    /**
     * The private constructor limits subclasses to the nested types declared here, so a completion
     * is always one of Redirect, PromptUser, AuthenticateUser or RegisterUser and callers can
     * branch on those four alone.
     */
    private RequiredActionCompletion()
    {
    }

    /**
     * Completes this step of the process by response redirect to the provided URI.
     */
    public static final class Redirect extends RequiredActionCompletion
    {
        /**
         * Stored as given; the factory performs no null check, so a null URI is only discovered by
         * whoever reads it.
         */
        private final URI _redirectUri;

        private Redirect(URI redirectUri)
        {
            _redirectUri = redirectUri;
        }

        public URI getRedirectUri()
        {
            return _redirectUri;
        }

        /**
         * Declared to return the base type so required-action code can return any completion kind
         * from one place without naming the subclass.
         */
        public static RequiredActionCompletion redirect(URI redirectUri)
        {
            return new Redirect(redirectUri);
        }
    }

    /**
     * This type allows for the IS to prompt the end-user without handing over any state to a
     * required action-capable authenticator.
     */
    public static final class PromptUser extends RequiredActionCompletion
    {
        @Nullable
        private final String _actionId;
        @Nullable
        private final String _promptPath;

        /**
         * Both fields may be null; the factories set at most one of them, so an instance with both
         * set is only reached through withActionId on a promptToPath result.
         */
        private PromptUser(@Nullable String actionId, @Nullable String promptPath)
        {
            _actionId = actionId;
            _promptPath = promptPath;
        }

        /**
         * Requests the end-user to be prompted for standard login by IS.
         *
         * @return a completion of the required action, resulting in pausing and rerouting the main flow.
         */
        public static RequiredActionCompletion prompt()
        {
            // Neither an action ID nor a landing path is recorded, so both getters return null for
            // this instance.
            return new PromptUser(null, null);
        }

        /**
         * Requests the end-user to be prompted for standard login by IS.
         *
         * @param actionId
         *         the ID of the action used to trigger this action
         * @return a completion of the required action, resulting in pausing and rerouting the main flow.
         */
        public static RequiredActionCompletion prompt(String actionId)
        {
            return new PromptUser(actionId, null);
        }

        /**
         * Requests the end-user be prompted for standard login by IS, ending up at the given path.
         *
         * @param path
         *         the path the end-user should land on
         * @return a completion of the required action, resulting in pausing and rerouting the main flow.
         */
        public static RequiredActionCompletion promptToPath(String path)
        {
            // The action ID stays null here and can be supplied afterwards with withActionId,
            // which keeps this path.
            return new PromptUser(null, path);
        }

        /**
         * Returns the ID of the action indicated, if any.
         */
        @Nullable
        public String getActionId()
        {
            return _actionId;
        }

        /**
         * Returns the path value indicated as the one the end-user should land on, if any.
         */
        @Nullable
        public String getPromptPath()
        {
            return _promptPath;
        }

        /**
         * Used to postprocess this value if it was not possible to supply it when the completion object
         * was constructed.
         *
         * @param actionId
         *         the ID of the action being processed
         * @return a new instance of this object with the action ID set
         */
        public PromptUser withActionId(String actionId)
        {
            // Returns a new instance rather than mutating this one, so a completion already handed
            // out keeps its original action ID.
            return new PromptUser(actionId, _promptPath);
        }
    }

    /**
     * Signals that IS should authenticate the user again, this time with the authenticator
     * of the indicated descriptor.
     */
    public static final class AuthenticateUser extends RequiredActionCompletion
    {
        /**
         * Every factory requires a descriptor, but none of them rejects null.
         */
        private final AuthenticatorDescriptor _authenticatorDescriptor;
        @Nullable
        private final String _actionId;
        private final boolean _isRegistrationAllowed;
        private final boolean _isForceAuthentication;

        /**
         * The factories only ever pass a null action ID and a false force flag; those two are set
         * later through withActionId and withForceAuthentication.
         */
        private AuthenticateUser(AuthenticatorDescriptor authenticatorDescriptor, @Nullable String actionId,
                                 boolean isRegistrationAllowed, boolean isForceAuthentication)
        {
            _authenticatorDescriptor = authenticatorDescriptor;
            _actionId = actionId;
            _isRegistrationAllowed = isRegistrationAllowed;
            _isForceAuthentication = isForceAuthentication;
        }

        /**
         * Provides the {@link AuthenticatorDescriptor} to be handed to the next authentication step.
         */
        public AuthenticatorDescriptor getAuthenticatorDescriptor()
        {
            return _authenticatorDescriptor;
        }

        /**
         * Returns the ID of the action indicated, if any.
         */
        @Nullable
        public String getActionId()
        {
            return _actionId;
        }

        /**
         * Returns if the action started the next steps by allowing for registration.
         */
        public boolean isRegistrationAllowed()
        {
            return _isRegistrationAllowed;
        }

        /**
         * Returns whether authentication should be forced.
         */
        public boolean isForceAuthentication()
        {
            return _isForceAuthentication;
        }

        /**
         * Authenticates the user by the authenticator provided.
         *
         * @param authenticatorDescriptor
         *         the authenticator to use for the next steps in authentication
         * @return a completion of the required action, resulting in pausing and rerouting the main flow.
         */
        public static RequiredActionCompletion authenticate(AuthenticatorDescriptor authenticatorDescriptor)
        {
            // Example: authenticate(d) gives registration false and force false, while
            // authenticateAndAllowRegistration(d) gives registration true and force false.
            return new AuthenticateUser(authenticatorDescriptor, null, false, false);
        }

        /**
         * Performs the same action as {@link #authenticate(AuthenticatorDescriptor)}, but with
         * registration allowed.
         */
        public static RequiredActionCompletion authenticateAndAllowRegistration(
                AuthenticatorDescriptor authenticatorDescriptor)
        {
            return new AuthenticateUser(authenticatorDescriptor, null, true, false);
        }

        /**
         * Used to postprocess this value if it was not possible to supply it when the completion
         * object was constructed.
         *
         * @param actionId
         *         the ID of the action being processed
         * @return a new instance of this object with the action ID set
         */
        public AuthenticateUser withActionId(String actionId)
        {
            // Copies the registration and force flags, so the order of withActionId and
            // withForceAuthentication calls does not change the result.
            return new AuthenticateUser(_authenticatorDescriptor, actionId, _isRegistrationAllowed, _isForceAuthentication);
        }

        /**
         * Used to postprocess this value if it was not possible to supply it when the completion
         * object was constructed.
         *
         * @param isForceAuthentication
         *         whether authentication should be forced
         * @return a new instance of this object with the force authentication flag set
         */
        public AuthenticateUser withForceAuthentication(boolean isForceAuthentication)
        {
            // Copies the descriptor, action ID and registration flag unchanged; only the force
            // flag is replaced.
            return new AuthenticateUser(_authenticatorDescriptor, _actionId, _isRegistrationAllowed, isForceAuthentication);
        }
    }

    /**
     * Signals that the indicated authenticator should run its registration flow.
     */
    public static final class RegisterUser extends RequiredActionCompletion
    {
        private final AuthenticatorDescriptor _authenticatorDescriptor;
        private final boolean _ignoreRequiredAuthenticator;
        @Nullable
        private final String _endpoint;

        /**
         * The endpoint parameter is not marked nullable, although the two shorter register
         * overloads always pass null for it.
         */
        private RegisterUser(AuthenticatorDescriptor authenticatorDescriptor, boolean ignoreRequiredAuthenticator,
                             String endpoint)
        {
            _authenticatorDescriptor = authenticatorDescriptor;
            _ignoreRequiredAuthenticator = ignoreRequiredAuthenticator;
            _endpoint = endpoint;
        }

        /**
         * Provides the {@link AuthenticatorDescriptor} to be handed to the next authentication step.
         */
        public AuthenticatorDescriptor getAuthenticatorDescriptor()
        {
            return _authenticatorDescriptor;
        }

        /**
         * Returns the optional endpoint on which the user should arrive.
         */
        @Nullable
        public String getEndpoint()
        {
            return _endpoint;
        }

        /**
         * @return {@code true} if the required authenticator should be ignored.
         */
        public boolean isIgnoreRequiredAuthenticator()
        {
            return _ignoreRequiredAuthenticator;
        }

        /**
         * Starts registration for the user by the authenticator provided.
         *
         * @param authenticatorDescriptor
         *         the authenticator to use for the next step in authentication
         * @return a completion of the required action, resulting in pausing and rerouting the main flow.
         */
        public static RequiredActionCompletion register(AuthenticatorDescriptor authenticatorDescriptor)
        {
            // Equivalent to register(descriptor, false, null): the required authenticator is
            // honoured and no endpoint is set.
            return new RegisterUser(authenticatorDescriptor, false, null);
        }

        /**
         * See the documentation for {@link #isIgnoreRequiredAuthenticator()}.
         *
         * @param authenticatorDescriptor
         *         the authenticator to use for the next step in authentication
         * @param ignoreRequiredAuthenticator
         *         whether the required authenticator should be ignored
         * @return a completion of the required action, resulting in pausing and rerouting the main flow.
         */
        public static RequiredActionCompletion register(AuthenticatorDescriptor authenticatorDescriptor,
                                                        boolean ignoreRequiredAuthenticator)
        {
            return new RegisterUser(authenticatorDescriptor, ignoreRequiredAuthenticator, null);
        }

        /**
         * See the documentation for {@link #isIgnoreRequiredAuthenticator()}.
         *
         * @param authenticatorDescriptor
         *         the authenticator to use for the next step in authentication
         * @param ignoreRequiredAuthenticator
         *         whether the required authenticator should be ignored
         * @param registrationEndpoint
         *         the endpoint on which the user should arrive
         * @return a completion of the required action, resulting in pausing and rerouting the main flow.
         */
        public static RequiredActionCompletion register(
                AuthenticatorDescriptor authenticatorDescriptor, boolean ignoreRequiredAuthenticator,
                @Nullable String registrationEndpoint)
        {
            return new RegisterUser(authenticatorDescriptor, ignoreRequiredAuthenticator, registrationEndpoint);
        }
    }
}
