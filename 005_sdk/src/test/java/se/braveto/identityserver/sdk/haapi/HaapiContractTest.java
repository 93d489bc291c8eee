/*
 * Checks how the SDK's HAAPI contract behaves by driving it with recording fakes that flatten each
 * call into a string, so a whole representation can be compared with one list. A ViewModel stands
 * in for both the response that AutoLoginManager writes into and the model it later reads from, so
 * view data put in one step is seen in the next. Other tests cover the default short overloads of
 * FormActionFields and the string-based equality of Kind and LinkRelation.
 */
package se.braveto.identityserver.sdk.haapi;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import se.braveto.identityserver.sdk.Nullable;
import se.braveto.identityserver.sdk.http.HttpMethod;
import se.braveto.identityserver.sdk.http.MediaType;
import se.braveto.identityserver.sdk.service.AutoLoginManager;
import se.braveto.identityserver.sdk.web.LinkRelation;
import se.braveto.identityserver.sdk.web.Response;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HaapiContractTest
{
    /**
     * Records the fields a form action adds, as the server's builder would put them on the wire.
     */
    private static final class RecordingFields implements FormActionFields
    {
        final List<String> fields = new ArrayList<>();

        @Override
        public void addUsernameField(String name, Message label, @Nullable String value, Message placeholder)
        {
            // Only the label's key is recorded, while value and placeholder go in through string
            // concatenation, so a null there shows up as the word null, which is what the overload
            // test looks for.
            fields.add("username " + name + " " + label.key() + " " + value + " " + placeholder);
        }

        @Override
        public void addPasswordField(String name, Message label)
        {
            fields.add("password " + name);
        }

        @Override
        public void addPasswordField(String name, Message label, Message placeholder)
        {
            fields.add("password " + name + " " + placeholder.key());
        }

        /**
         * The options configurer is never run, so select options never reach the recorded output.
         */
        @Override
        public void addSelectField(String name, Message label, Consumer<? super FormActionSelectFieldOptions> options)
        {
            fields.add("select " + name);
        }

        @Override
        public void addHiddenField(String name, String value)
        {
            fields.add("hidden " + name + "=" + value);
        }

        @Override
        public void addTextField(String name, Message label, @Nullable String value, Message placeholder)
        {
            fields.add("text " + name + " " + value + " " + placeholder);
        }

        @Override
        public void addTextField(String name, Message label, FieldKind kind, @Nullable String value, Message placeholder)
        {
            fields.add("text " + name + " " + kind + " " + value + " " + placeholder);
        }

        @Override
        public void addCheckboxField(String name, Message label, String value, boolean checked, boolean readonly)
        {
            fields.add("checkbox " + name);
        }
    }

    private static final class RecordingActions implements Actions
    {
        final List<String> actions = new ArrayList<>();
        /**
         * One recorder is shared by every form action, so the fields of several actions land in
         * one list in call order.
         */
        final RecordingFields fields = new RecordingFields();

        @Override
        public void addFormAction(Kind kind, URI href, HttpMethod method, MediaType mediaType, Message title,
                                  Message actionTitle, Consumer<FormActionFields> configureFields)
        {
            // The title goes in through its toString, which is why the expected string in the
            // auto-login test is built by concatenating a Message.
            actions.add(kind + " " + method.getMethodString() + " " + href + " " + mediaType + " " + title);
            // The field configurer runs at once against the shared recorder, so the fields are
            // recorded during addFormAction, not later.
            configureFields.accept(fields);
        }
    }

    /**
     * The view model as the server keeps it, filled through a response.
     */
    private static final class ViewModel implements Response, RepresentationModel
    {
        /**
         * The scope argument is ignored and all view data goes into this one map, which also backs
         * the RepresentationModel getters.
         */
        final Map<String, Object> data = new HashMap<>();

        @Override
        public void putViewData(String key, Object value, ResponseModelScope scope)
        {
            data.put(key, value);
        }

        @Override
        public Optional<Boolean> getOptionalBoolean(String key)
        {
            // A missing key gives an empty Optional; a value that is not a Boolean would fail with
            // ClassCastException.
            return Optional.ofNullable((Boolean) data.get(key));
        }

        @Override
        public String getString(String key)
        {
            return (String) data.get(key);
        }
    }

    @Test
    void autoLoginOfferBecomesAContinueAutoLoginFormAction()
    {
        var model = new ViewModel();
        // The expected href is this URL with /auto-login appended.
        model.data.put("_anonymousUrl", "https://idsvr/authn/anonymous/pw");
        // The user name and token given here come back as the title argument and as the single
        // hidden field.
        AutoLoginManager.addToResponse(model, new AutoLoginManager.ConfirmData("alice", "token-1"));
        var actions = new RecordingActions();

        AutoLoginManager.addActionToRepresentation(actions, model);

        Message label = Message.ofKey("authenticator.continue-to-login-template", "alice");
        assertEquals(List.of("continue-auto-login POST https://idsvr/authn/anonymous/pw/auto-login "
                + "application/x-www-form-urlencoded " + label), actions.actions);
        // Exactly one hidden field is expected for the action.
        assertEquals(List.of("hidden alsk=token-1"), actions.fields.fields);
        assertEquals(HaapiContract.Actions.Kinds.CONTINUE_AUTO_LOGIN, Kind.of("continue-auto-login"));
    }

    @Test
    void noAutoLoginActionWithoutTheFlag()
    {
        var model = new ViewModel();
        var actions = new RecordingActions();

        // The first call runs with the flag absent and the second with it explicitly false; the
        // shared recorder must stay empty after both.
        AutoLoginManager.addActionToRepresentation(actions, model);
        model.data.put(AutoLoginManager.TEMPLATE_KEY_HAS_AUTO_LOGIN, false);
        AutoLoginManager.addActionToRepresentation(actions, model);

        assertTrue(actions.actions.isEmpty());
    }

    @Test
    void shortFormFieldOverloadsFillInNulls()
    {
        var fields = new RecordingFields();
        Message label = Message.ofKey("label");

        // RecordingFields overrides only the long forms, so these shorter calls must be interface
        // default methods that forward to them.
        fields.addUsernameField("u", label);
        fields.addUsernameField("u", label, "alice");
        fields.addTextField("t", label);
        fields.addTextField("t", label, "v");
        fields.addTextField("n", label, FieldKind.of("number"));
        fields.addTextField("n", label, FieldKind.of("number"), "7");

        // Each missing value or placeholder arrives at the long form as null.
        assertEquals(List.of("username u label null null", "username u label alice null", "text t null null",
                "text t v null", "text n number null null", "text n number 7 null"), fields.fields);
    }

    @Test
    void kindsAndRelationsAreComparedByTheirStrings()
    {
        // The contract's kinds are the Kind values, so kinds read from a request match them.
        assertEquals(Kind.LOGIN, Kind.of("login"));
        assertEquals(HaapiContract.Actions.Kinds.USER_CONSENT, Kind.of("user-consent"));
        // Only hashCode is compared here, which must agree with the equality checked on the other
        // kinds.
        assertEquals(HaapiContract.Actions.Kinds.PASSWORD_RESET.hashCode(), Kind.of("password-reset").hashCode());
        // This constant and the kind parsed from this string are expected to differ.
        assertNotEquals(Kind.BANKID_LAUNCH, Kind.of("bankid-launch"));
        assertEquals(HaapiContract.Links.Relations.RESTART, LinkRelation.of("restart"));
        // The same holds for this link relation, expected not to equal the relation of this
        // string.
        assertNotEquals(HaapiContract.Links.Relations.POLICY_URL, LinkRelation.of("policy-url"));
    }
}
