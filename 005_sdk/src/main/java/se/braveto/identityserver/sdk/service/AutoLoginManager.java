package se.braveto.identityserver.sdk.service;

import java.net.URI;
import java.util.Optional;

import se.braveto.identityserver.sdk.attribute.AccountAttributes;
import se.braveto.identityserver.sdk.authentication.AuthenticationResult;
import se.braveto.identityserver.sdk.haapi.Actions;
import se.braveto.identityserver.sdk.haapi.HaapiContract;
import se.braveto.identityserver.sdk.haapi.Message;
import se.braveto.identityserver.sdk.haapi.RepresentationModel;
import se.braveto.identityserver.sdk.http.HttpMethod;
import se.braveto.identityserver.sdk.http.MediaType;
import se.braveto.identityserver.sdk.web.Response;

/**
 * Service API allowing for auto login. This service will provide capabilities for plugins to offer auto login
 * sessions to the user.
 */
public interface AutoLoginManager
{
    /**
     * The token is stored under the same key in the view model as the form field name below, so
     * the value posted back matches what the template received.
     */
    String TEMPLATE_KEY_TOKEN = "alsk";
    String TEMPLATE_KEY_USER_NAME = "userName";
    String TEMPLATE_KEY_HAS_AUTO_LOGIN = "hasAutoLogin";
    String FORM_NAME_TOKEN = "alsk";
    String PATH_CONFIRM_CONTINUE = "auto-login";

    /**
     * Carries the user name and token key between prepareAutoLoginNonce and the confirmation
     * template; either may be null, as the constructor does not check.
     */
    class ConfirmData
    {
        private final String _userName;
        private final String _tokenKey;

        public ConfirmData(String userName, String tokenKey)
        {
            _userName = userName;
            _tokenKey = tokenKey;
        }

        public String getUserName() {
            return _userName;
        }

        public String getTokenKey() {
            return _tokenKey;
        }
    }

    /**
     * This method prepares an auto-login token wrapped in the {@link AutoLoginManager.ConfirmData ConfirmData}
     * container. This container should be used to pass to the template and
     * to access data for the confirmation page, where the token can be enabled again.
     *
     * @param account account used as base for the token meta data
     * @return {@link Optional#empty()} if no prepared nonce is possible.
     * @see #addToResponse(Response, ConfirmData)
     * @see #enableAutoLoginNonce(String)
     */
    Optional<AutoLoginManager.ConfirmData> prepareAutoLoginNonce(AccountAttributes account);

    /**
     * Enables the auto login token again, based on the token key provided.
     * This is intended to be used by the form processing step from the confirmation page.
     *
     * @param tokenKey token handle
     */
    void enableAutoLoginNonce(String tokenKey);

    /**
     * Returns the auto login result, if available within the current browser session.
     * <p>
     * If not available in the session, an empty {@link Optional} is returned.
     *
     * @return the auto login result, if available in the current browser session.
     */
    Optional<AuthenticationResult> getAutoLoginFromCurrentSession();

    /**
     * Allows passing the {@link AutoLoginManager.ConfirmData ConfirmData} gathered to a view to render
     * the confirmation template.
     * <p>
     * Usage example:
     * <code>
     *     AutoLoginManager.ConfirmData confirmData = _autoLoginManager.prepareAutoLoginNonce(account)
     *         .orElse(null);
     *
     *     if (confirmData != null)
     *     {
     *         AutoLoginManager.addToResponse(response, confirmData);
     *     }
     * </code>
     *
     * @param response response, the {@link ConfirmData} is added to
     * @param confirmData data to confirm the auto–login
     */
    static void addToResponse(Response response, AutoLoginManager.ConfirmData confirmData)
    {
        // NOT_FAILURE scope keeps these values out of failure responses, so the auto-login offer
        // is only rendered on successful outcomes.
        response.putViewData(TEMPLATE_KEY_TOKEN, confirmData.getTokenKey(), Response.ResponseModelScope.NOT_FAILURE);
        response.putViewData(TEMPLATE_KEY_USER_NAME, confirmData.getUserName(), Response.ResponseModelScope.NOT_FAILURE);
        // This flag is what addActionToRepresentation checks; without it the token and user name
        // are ignored.
        response.putViewData(TEMPLATE_KEY_HAS_AUTO_LOGIN, true, Response.ResponseModelScope.NOT_FAILURE);
    }

    /**
     * Adds the {@link se.braveto.identityserver.sdk.haapi.HaapiContract.Actions.Kinds#CONTINUE_AUTO_LOGIN} action
     * to the representation, if the model has {@link AutoLoginManager#TEMPLATE_KEY_HAS_AUTO_LOGIN} set to true.
     * The action uses {@link AutoLoginManager#TEMPLATE_KEY_USER_NAME} and {@link AutoLoginManager#TEMPLATE_KEY_TOKEN}.
     *
     * @param actions actions container, the action is added to
     * @param model current representation model, used to fill the confirmation data
     */
    static void addActionToRepresentation(Actions actions, RepresentationModel model) {
        // A missing flag counts as false, so representations without auto-login data add no
        // action.
        boolean hasAutoLogin = model.getOptionalBoolean(AutoLoginManager.TEMPLATE_KEY_HAS_AUTO_LOGIN)
                .orElse(false);

        if (hasAutoLogin) {
            // The user name is passed as the argument to the message template for the label.
            Message label = Message.ofKey("authenticator.continue-to-login-template", model.getString(AutoLoginManager.TEMPLATE_KEY_USER_NAME));
            URI url = URI.create(model.getString("_anonymousUrl") + "/" + AutoLoginManager.PATH_CONFIRM_CONTINUE);

            // The token is posted back as a hidden form field named by FORM_NAME_TOKEN, matching
            // the field read when the confirmation form is processed.
            actions.addFormAction(HaapiContract.Actions.Kinds.CONTINUE_AUTO_LOGIN,
                    url, HttpMethod.POST, MediaType.X_WWW_FORM_URLENCODED, label, label,
                    fields -> fields.addHiddenField(AutoLoginManager.FORM_NAME_TOKEN, model.getString(AutoLoginManager.TEMPLATE_KEY_TOKEN)));
        }
    }
}
