/*
 * Defines SDK-level string constants in nested holder types: a views directory name, a procedure
 * cookie name pattern, authentication request parameter names, reserved view-model keys, error
 * message ids and the debug-mode property name. Nothing here computes or stores state; callers
 * read the constants directly. Constants extends this class, so the same groups are reachable
 * through it too.
 */
package se.braveto.identityserver.config;

@SuppressWarnings("unused")
public class SdkConstants
{
    /**
     * Non-static inner classes may still declare compile-time constant fields like these, so they
     * are read as SdkConstants.ResourceContext.VIEWS_DIRECTORY without any instance.
     */
    public class ResourceContext
    {
        public static final String VIEWS_DIRECTORY = "views";
    }

    public class ProcedureConstants
    {
        /**
         * Format pattern with one placeholder: String.format with "abc" gives the cookie name
         * "proc-abc".
         */
        public static final String PROCEDURE_COOKIE_PREFIX_FMT = "proc-%s";
    }

    public class AuthNParameters
    {
        /**
         * Parameter names must match exactly, including the mixed casing of resumePath, forceAuthN
         * and serviceProviderId and the SAML spellings SAMLRequest and RelayState.
         */
        public static final String CLIENT_ID = "client_id";
        public static final String RESUME_PATH = "resumePath";
        public static final String STATE = "state";
        public static final String ACR = "acr";
        public static final String AUTH_FRESH = "auth_fresh";
        public static final String FORCE_AUTH = "forceAuthN";
        public static final String SERVICE_PROVIDER = "serviceProviderId";
        public static final String TARGET_URL = "target_url";
        public static final String REDIRECT_URI = "redirect_uri";
        public static final String FOR_ORIGIN = "for_origin";
        /**
         * Unlike the other parameter names, this short one begins with an underscore.
         */
        public static final String ORIGINAL_QUERY = "_oq";
        public static final String SAML_REQUEST = "SAMLRequest";
        public static final String SAML_RELAYSTATE = "RelayState";
    }

    /**
     * Every key here starts with an underscore; a new reserved key should keep that form to match
     * the rest.
     */
    public class ViewModelReservedKeys
    {
        public static final String ACTION = "_action";
        public static final String MESSAGES = "_messages";
        public static final String FORM_POST_BACK = "_postBack";
        public static final String ERRORS = "_errors";
        public static final String WARNINGS = "_warnings";
        public static final String INFO_MESSAGES = "_infoMessages";
        public static final String TEMPLATE = "_template";
        public static final String TEMPLATE_PREFIX = "_templatePrefix";
        public static final String SYSTEM_ERROR_MESSAGE = "_systemErrorMessage";
        public static final String SYSTEM_ERROR_DETAILED_MESSAGE = "_systemErrorDetailedMessage";
        public static final String ERROR_CODE = "_errorCode";
        public static final String RESOURCE_CONTENT_TYPES = "_resourceContentTypes";
        /**
         * Keys from AUTHENTICATE_ENDPOINT to AUTHENTICATION_ACTION_ENDPOINT end in Url, while
         * LOGOUT_ENDPOINT and TRANSACTION_METADATA_ENDPOINT end in Endpoint, so a key string
         * cannot be inferred from the constant name.
         */
        public static final String AUTHENTICATE_ENDPOINT = "_authUrl";
        public static final String REGISTER_ENDPOINT = "_registerUrl";
        public static final String ACTIVATION_ENDPOINT = "_activationUrl";
        public static final String ANONYMOUS_ENDPOINT = "_anonymousUrl";
        public static final String AUTHENTICATION_ACTION_ENDPOINT = "_actionUrl";
        public static final String LOGOUT_ENDPOINT = "_logoutEndpoint";
        public static final String TRANSACTION_METADATA_ENDPOINT = "_transactionMetaDataEndpoint";
        public static final String BASE_URL = "_baseUrl";
        public static final String STATIC_RESOURCE_ROOT_PATH_KEY = "_staticResourceRootPath";
        public static final String LANGUAGE = "_language";
        public static final String CALLBACK_URL = "_callbackUrl";
        public static final String USERNAME = "_username";
        public static final String CUSTOM_TEMPLATE_AREA = "_customTemplateArea";
        public static final String ENCODING = "_encoding";
        public static final String AUTHENTICATOR_ID = "_authenticatorId";
        public static final String SERVICE_PROVIDER_ID = "_serviceProviderId";
        public static final String SERVICE_PROVIDER_CONTEXT_INFO = "_serviceProviderContextInfo";
        public static final String CONTEXT = "_context";
        public static final String PROTOCOL = "_protocol";
        public static final String CSRF_TOKEN = "_csrfToken";
        public static final String TEMPLATE_REQUEST = "_templateRequest";
        public static final String TEMPLATE_NOT_FOUND_NAME = "_notFoundTemplate";
        public static final String RECIPIENT_OF_COMMUNICATION = "_recipientOfCommunication";
        public static final String SHOW_PASSWORD_FIELDS = "_showPasswordFields";
        public static final String ACTIVATION_MESSAGE = "_activationMessage";
        public static final String ACTIVATION_MESSAGE_ADDITIONAL_INFO = "_activationMessageAdditionalInfo";
        public static final String INLINE_SCRIPT_NONCE = "_inlineScriptNonce";

        /**
         * Whitespace separated list of additional image resources for CSP img-src.
         */
        public static final String CSP_OVERRIDE_IMG_SRC = "_cspImgsrc";

        /**
         * Whitespace separated list of additional child resources for CSP child-src.
         */
        public static final String CSP_OVERRIDE_CHILD_SRC = "_cspChildSrc";

        /**
         * Used when a view model needs to make derived parameters public.
         */
        public static final String ORIGINAL_QUERY_PARAMETERS = "_originalQueryParameters";
    }

    /**
     * Interface fields are implicitly public, static and final, so each id is a constant even
     * without modifiers.
     */
    public interface ErrorMessageIds
    {
        // informative
        String REDIRECTING = "system.status.redirecting";

        // user errors
        String BAD_REQUEST = "system.status.bad.request";
        /**
         * Some ids use hyphens and others dots in their last part, so each must be copied exactly.
         */
        String METHOD_NOT_ALLOWED = "system.status.method-not-allowed";
        String CONTENT_TYPE_NOT_ACCEPTABLE = "system.status.content-type-not-acceptable";
        String NOT_FOUND = "system.status.not.found";
        String CONFLICT = "system.status.conflict";
        /**
         * The FORBIDDEN constant's value is the authentication error key, so its name and its
         * string differ.
         */
        String FORBIDDEN = "system.status.authentication.error";

        // system errors
        String INTERNAL_ERROR = "system.status.internal.error";
        String CONFIGURATION_ERROR = "system.status.configuration.error";
        String SERVICE_UNAVAILABLE = "system.status.service-unavailable";
    }

    public interface DebugConstants
    {
        /**
         * System property that toggles debug mode.
         */
        String DEBUG_MODE = "se.braveto:identity-server:debug-mode";
    }
}
