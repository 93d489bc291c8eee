/*
 * Collects the string keys, type names, action kinds and link relations that make up the HAAPI
 * JSON contract. They are grouped into nested holder classes that follow where each key sits in a
 * document: top-level step fields, per-step property keys, action fields and templates, links, and
 * message classes. Nothing here holds state or runs logic. Every member is a static final
 * constant, so changing a value changes every document keyed by it.
 */
package se.braveto.identityserver.sdk.haapi;

import se.braveto.identityserver.sdk.http.MediaType;
import se.braveto.identityserver.sdk.web.LinkRelation;

/**
 * The class is final, so no subclass can add members under this name; the nested classes only
 * group constants.
 */
public final class HaapiContract
{
    /**
     * {@code application/vnd.auth+json}
     */
    public static final MediaType MEDIA_TYPE = MediaType.HAAPI_JSON;

    /**
     * {@link #MEDIA_TYPE}
     */
    public static final String MEDIA_TYPE_STRING = "application/vnd.auth+json";

    /**
     * Keys of the members of a step object; the comment on each gives the JSON value kind expected
     * under that key.
     */
    public static final class Fields
    {
        /**
         * The {@link ResponseModel.Step} type.
         * <p/>
         * Value as string
         */
        public static final String TYPE = "type";
        /**
         * The {@link ResponseModel.Step} properties.
         * <p/>
         * Value as JSON object
         */
        public static final String PROPERTIES = "properties";
        /**
         * The {@link ResponseModel.Step} available actions.
         * <p/>
         * Value as JSON array
         */
        public static final String ACTIONS = "actions";
        /**
         * The {@link ResponseModel.Step} messages.
         * <p/>
         * Value as JSON object
         */
        public static final String MESSAGES = "messages";
        /**
         * The {@link ResponseModel.Step} links.
         * <p/>
         * Value as JSON object
         */
        public static final String LINKS = "links";
        /**
         * The {@link ResponseModel.Step} metadata.
         * <p/>
         * Value as JSON object
         */
        public static final String METADATA = "metadata";
    }

    /**
     * Defines what properties ( {@link ResponseModel.Step.Properties} ) the client can expect from a particular {@link ResponseModel.Step} type.
     */
    public static final class Properties
    {
        /**
         * Each nested class holds the string placed under Fields.TYPE for one step type, plus,
         * where present, a Fields class naming the keys inside that step's properties.
         */
        public static final class AuthenticationStep
        {
            public static final String TYPE = "authentication-step";
        }

        public static final class RedirectionStep
        {
            public static final String TYPE = "redirection-step";
        }

        public static final class RegistrationStep
        {
            public static final String TYPE = "registration-step";
        }

        public static final class PollingStep
        {
            public static final String TYPE = "polling-step";

            public static final class Fields
            {
                public static final String STATUS = "status";
                /**
                 * Same value as MessageClasses.RECIPIENT_OF_COMMUNICATION, but here it is a
                 * property key of a polling step, while there it is a message class.
                 */
                public static final String RECIPIENT_OF_COMMUNICATION = "recipientOfCommunication";
            }
        }

        public static final class AuthorizationResponse
        {
            /**
             * Unlike the other step types, this value starts with "oauth-" and does not end in
             * "-step", so it cannot be built from a name plus a suffix.
             */
            public static final String TYPE = "oauth-authorization-response";

            public static final class Fields
            {
                public static final String CODE = "code";
                public static final String STATE = "state";
            }
        }

        public static final class ContinueOnSameStep
        {
            public static final String TYPE = "continue-same-step";
        }

        public static final class UserConsentStep
        {
            public static final String TYPE = "user-consent-step";

            public static final class Fields
            {
                public static final String USERNAME = "username";
                public static final String CLIENT = "client";
                /**
                 * Shares the value "id" with CONSENT_ENTRIES_ID, and CLIENT_DESCRIPTION shares
                 * "description" with CONSENT_ENTRIES_DESCRIPTION, so these keys are told apart
                 * only by the nested object they are read from, never by their value.
                 */
                public static final String CLIENT_ID = "id";
                public static final String CLIENT_NAME = "name";
                public static final String CLIENT_DESCRIPTION = "description";
                public static final String CONSENT = "consent";
                public static final String CONSENT_ENTRIES = "entries";
                public static final String CONSENT_ENTRIES_ID = "id";
                public static final String CONSENT_ENTRIES_DISPLAY_NAME = "displayName";
                public static final String CONSENT_ENTRIES_DESCRIPTION = "description";
                public static final String CONSENT_ENTRIES_SCOPE_PREFIX = "scopePrefix";
                public static final String CONSENT_ENTRIES_SCOPE_PREFIX_LABEL = "scopePrefixLabel";
                public static final String CONSENT_ENTRIES_SCOPE_SUFFIX = "scopeSuffix";
                public static final String CONSENT_ENTRIES_VALUE = "value";
            }
        }

        public static final class ConsentorStep
        {
            public static final String TYPE = "consentor-step";
        }
    }

    /**
     * Defines what a certain {@link ResponseModel.Step}s action looks like.
     * Containing information about what the user can do next.
     */
    public static final class Actions
    {
        /**
         * Field names of a HAAPI action.
         */
        public static final class Fields
        {
            public static final String TEMPLATE = "template";
            /**
             * The kind of action.
             */
            public static final String KIND = "kind";
            /**
             * A textual description of the action.
             */
            public static final String TITLE = "title";
            public static final String MODEL = "model";
            /**
             * Same value "properties" as the top-level Fields.PROPERTIES; the two differ only in
             * which object carries the key.
             */
            public static final String PROPERTIES = "properties";
        }

        /**
         * The values for an action's kind.
         */
        public static final class Kinds
        {
            /**
             * Aliases of Kind values, so code that reads the contract can reach action kinds
             * through this class too.
             */
            public static final Kind CANCEL = Kind.CANCEL;
            /**
             * Like CANCEL, a direct alias, so a Kind reached through this class is the same
             * reference as the Kind constant and compares equal with ==.
             */
            public static final Kind DEVICE_OPTION = Kind.DEVICE_OPTION;

            public static final Kind DEVICE_REGISTER = Kind.DEVICE_REGISTER;

            public static final Kind REDIRECT = Kind.REDIRECT;

            public static final Kind LOGIN = Kind.LOGIN;

            public static final Kind POLL = Kind.POLL;

            public static final Kind DEVICE_SELECTOR = Kind.DEVICE_SELECTOR;

            public static final Kind CONTINUE = Kind.CONTINUE;
            public static final Kind CONTINUE_AUTO_LOGIN = Kind.CONTINUE_AUTO_LOGIN;
            public static final Kind EXTERNAL_BROWSER = Kind.EXTERNAL_BROWSER;

            public static final Kind AUTHENTICATOR_SELECTOR = Kind.AUTHENTICATOR_SELECTOR;
            /**
             * AUTHENTICATOR_SELECTOR and SELECT_AUTHENTICATOR are two separate Kind constants, and
             * both are aliased; CONSENTOR_SELECTOR and SELECT_CONSENTOR below form the same kind
             * of pair.
             */
            public static final Kind SELECT_AUTHENTICATOR = Kind.SELECT_AUTHENTICATOR;

            public static final Kind BANKID_SAME_DEVICE = Kind.BANKID_SAME_DEVICE;
            public static final Kind BANKID_OTHER_DEVICE = Kind.BANKID_OTHER_DEVICE;

            public static final Kind USER_CONSENT = Kind.USER_CONSENT;

            public static final Kind USER_REGISTER = Kind.USER_REGISTER;
            public static final Kind PASSWORD_RESET = Kind.PASSWORD_RESET;
            public static final Kind ACCOUNT_ID_RECOVERY = Kind.ACCOUNT_ID_RECOVERY;

            public static final Kind CONSENTOR_SELECTOR = Kind.CONSENTOR_SELECTOR;
            public static final Kind SELECT_CONSENTOR = Kind.SELECT_CONSENTOR;
        }

        public static final class Templates
        {
            /**
             * Fields names the members of a form action, and FormField names the members of each
             * entry in that action's fields array.
             */
            public static final class Form
            {
                /**
                 * Template kind
                 */
                public static final String TYPE = "form";

                public static final class Fields
                {
                    public static final String HREF = "href";
                    public static final String METHOD = "method";
                    /**
                     * Shares the value "type" with the top-level Fields.TYPE and
                     * FormField.Fields.TYPE, so which meaning applies depends only on the
                     * enclosing JSON object.
                     */
                    public static final String TYPE = "type";
                    /**
                     * A textual description of the action.
                     */
                    public static final String ACTION_TITLE = "actionTitle";
                    /**
                     * An array of form fields.
                     */
                    public static final String FIELDS = "fields";
                    public static final String CONTINUE_ACTIONS = "continueActions";
                    public static final String ERROR_ACTIONS = "errorActions";
                }

                public static final class FormField
                {
                    public static final class Fields
                    {
                        public static final String NAME = "name";
                        public static final String TYPE = "type";
                        public static final String KIND = "kind";
                        public static final String LABEL = "label";
                        public static final String VALUE = "value";
                        public static final String OPTIONS = "options";
                        public static final String PLACEHOLDER = "placeholder";
                        /**
                         * CHECKED and READONLY line up with the checked and readonly arguments of
                         * FormActionFields.addCheckboxField.
                         */
                        public static final String CHECKED = "checked";
                        public static final String READONLY = "readonly";
                        public static final String SELECTED = "selected";
                        public static final String CONTEXT_REF = "contextRef";
                    }

                    /**
                     * The form field types.
                     */
                    public static final class Types
                    {
                        /**
                         * USERNAME, PASSWORD, HIDDEN, TEXT, SELECT and CHECKBOX each have a
                         * matching add method in FormActionFields, while CONTEXT has none there.
                         */
                        public static final String CONTEXT = "context";
                        public static final String USERNAME = "username";
                        public static final String PASSWORD = "password";
                        public static final String HIDDEN = "hidden";
                        public static final String TEXT = "text";
                        public static final String SELECT = "select";
                        public static final String CHECKBOX = "checkbox";
                    }
                }
            }

            /**
             * The only key listed for this template is an options array.
             */
            public static final class Selector
            {
                /**
                 * Template kind
                 */
                public static final String TYPE = "selector";

                public static final class Fields
                {
                    public static final String OPTIONS = "options";
                }
            }

            /**
             * The template carries an operation name and its arguments under the two keys below.
             */
            public static final class ClientOperation
            {
                /**
                 * Template kind
                 */
                public static final String TYPE = "client-operation";

                public static final class Fields
                {
                    public static final String NAME = "name";
                    public static final String ARGUMENTS = "arguments";
                }
            }
        }

        /**
         * Keys of an action's properties, see {@link Actions.Fields#PROPERTIES}.
         */
        public static final class Properties
        {
            /**
             * Both keys are camel case, unlike the hyphenated step type values under Properties.
             */
            public static final String AUTHENTICATOR_TYPE = "authenticatorType";

            public static final String CONSENTOR_TYPE = "consentorType";
        }
    }

    /**
     * Defines the links, referred to as relations.
     */
    public static final class Links
    {
        /**
         * Field names of a link.
         */
        public static final class Fields
        {
            /**
             * HREF and TYPE repeat values from Form.Fields; each set stays under the object it
             * describes, so a change to one does not silently change the other.
             */
            public static final String HREF = "href";
            public static final String REL = "rel";
            public static final String TITLE = "title";
            public static final String TYPE = "type";
        }

        public static final class Relations
        {
            /**
             * Each relation is created once by LinkRelation.of when Relations is first
             * initialized, and every later read of the field returns that same object.
             */
            public static final LinkRelation FORGOT_PASSWORD = LinkRelation.of("forgot-password");

            public static final LinkRelation FORGOT_ACCOUNT_ID = LinkRelation.of("forgot-account-id");

            public static final LinkRelation REGISTER_CREATE = LinkRelation.of("register-create");

            public static final LinkRelation DOWNLOAD = LinkRelation.of("download");

            public static final LinkRelation ACTIVATION = LinkRelation.of("activation");

            /**
             * Differs from AuthorizationResponse.TYPE, which carries an "oauth-" prefix; one is a
             * link relation and the other a step type.
             */
            public static final LinkRelation AUTHZ_RESPONSE = LinkRelation.of("authorization-response");

            public static final LinkRelation RESTART = LinkRelation.of("restart");

            /**
             * The constant name ends in _URL, but the relation string is just "policy", which is
             * all that appears in a document.
             */
            public static final LinkRelation POLICY_URL = LinkRelation.of("policy");

            public static final LinkRelation TERMS_OF_SERVICE = LinkRelation.of("terms-of-service");
        }
    }

    /**
     * A subset of known values for message class.
     */
    public static final class MessageClasses
    {
        public static final String INFO = "info";
        /**
         * The value is "warn", shorter than the constant name, so checks should compare against
         * WARNING, not against the word "warning".
         */
        public static final String WARNING = "warn";
        public static final String ERROR = "error";
        public static final String HELP = "help";
        public static final String HEADING = "heading";

        public static final String ACTIVATION_CODE = "activationCode";

        public static final String RECIPIENT_OF_COMMUNICATION = "recipientOfCommunication";

        /**
         * Camel case "userName", unlike UserConsentStep.Fields.USERNAME, which is "username";
         * String.equals is case-sensitive, so the two never match each other.
         */
        public static final String USERNAME = "userName";
    }
}
