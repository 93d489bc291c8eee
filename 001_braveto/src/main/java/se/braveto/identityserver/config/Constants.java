/*
 * Holds server-wide string constants grouped into nested classes: system property names,
 * configuration namespaces and keys, path patterns, a plugin package, a request container key and
 * session keys. Extending SdkConstants makes its nested groups reachable through Constants as
 * well, for example Constants.AuthNParameters.CLIENT_ID. No group carries state; every field is a
 * public static final String.
 */
package se.braveto.identityserver.config;

@SuppressWarnings("unused")
public class Constants extends SdkConstants
{
    public static final class SystemPropertyNames
    {
        public static final String ID_SERVER_HOME = "se.braveto:identity-server:home";
        public static final String TEMPLATE_DIRECTORY = "se.braveto:identity-server:template-directory";
        public static final String DATABASE_FILE = "se.braveto:identity-server:db";
        public static final String MESSAGES_DIRECTORY = "se.braveto:identity-server:messages-directory";

        /**
         * Unlike the other entries, this is the JVM's own file.encoding property, not a
         * server-specific name.
         */
        public static final String DEFAULT_FILE_ENCODING = "file.encoding";

        public static final String MAX_RECONNECT_RETRY_TIME =
                "se.braveto:identity-server:max-reconnect-retry-time";

        public static final String ACCEPT_OLD_SESSION_ID_COOKIE_FORMAT
                = "se.braveto:identity-server:accept-old-session-id-cookie-format";

        /**
         * Maximum number of threads to allocate for the Admin API thread pool.
         */
        public static final String ADMIN_API_MAX_THREADS = "se.braveto:identity-server:admin-api-max-threads";

        /**
         * Allowed origins for Admin API.
         */
        public static final String ADMIN_API_ALLOWED_ORIGINS = "se.braveto:identity-server:admin-api-allowed-origin";

        /**
         * Pin code for use with a Hardware Security Module
         */
        public static final String HSM_PIN = "se.braveto:identity-server:hsm-pin";
        public static final String USE_FIRST_CONFIGURED_REDIRECT_URI_AS_DEFAULT =
                "se.braveto:identity-server:authorize:endpoint:use-first-configured-redirect-uri-as-default";
        public static final String OIDC_DISABLE_REQUIRED_REDIRECT_URI =
                "se.braveto:identity-server:authorize:endpoint:oidc-disable-required-redirect-uri";
        public static final String ENCRYPTION_KEY = "se.braveto:identity-server:encryption-key";

        private SystemPropertyNames()
        {
            // This class should never be instantiated as it merely holds a set of
            // constants
        }
    }

    public static class Namespaces
    {
        public static final String NS_BASE = "https://braveto.se/ns/conf/base";
        public static final String NS_PROFILE_OAUTH = "https://braveto.se/ns/conf/profile/oauth";
        public static final String NS_PROFILE_AUTHENTICATION = "https://braveto.se/ns/conf/profile/authentication";
    }

    /**
     * LICENSE_KEY uses an underscore while HARDWARE_SECURITY_MODULE uses hyphens, so each key must
     * be matched exactly as written.
     */
    public static class ConfigurationSettingKeys
    {
        public static final String ENVIRONMENT = "environment";
        public static final String ZONE = "zone";
        public static final String LOCALIZATION = "localization";
        public static final String LICENSE_KEY = "license_key";
        public static final String HARDWARE_SECURITY_MODULE = "hardware-security-module";
    }

    public static class CommonBasePaths
    {
        /**
         * Format pattern with one placeholder: String.format(SERVICE_BASE, "s1") yields
         * "/environments/environment/services/service{s1}".
         */
        public static final String SERVICE_BASE = "/environments/environment/services/service{%s}";
        /**
         * Takes three arguments: the first two fill the profile braces and the third the endpoint
         * braces, so ("p1", "oauth", "e1") gives "/profiles/profile{p1
         * oauth}/endpoints/endpoint{e1}".
         */
        public static final String ENDPOINT_BASE = "/profiles/profile{%s %s}/endpoints/endpoint{%s}";
        /**
         * Same profile selector as ENDPOINT_BASE without the endpoint part, so it takes exactly
         * two arguments.
         */
        public static final String PROFILE_BASE = "/profiles/profile{%s %s}";
    }

    public static class EnumLeafPaths
    {
        /**
         * Plain leaf paths with no placeholders, unlike the CommonBasePaths patterns.
         */
        public static final String PROFILE_ID_LEAF = "/profiles/profile/id";
        public static final String PROFILE_TYPE_LEAF = "/profiles/profile/type";
    }

    public static class PluginPackages
    {
        public static final String PLUGIN_DESCRIPTOR_PACKAGE = "se.braveto.identityserver";
    }

    public static class RequestContainerConfig
    {
        public static final String TOP_CONTROLLER_PATH_KEY = "top-controller-path-key";
    }

    public static class SessionKeys
    {
        /**
         * The two session keys differ only in authz versus authn, for the authorization and
         * authentication query strings.
         */
        public static final String ORIGINAL_AUTHZ_QUERY = "original-authz-query-string";
        public static final String ORIGINAL_AUTHN_QUERY = "original-authn-query-string";
    }
}
