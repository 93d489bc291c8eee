package se.braveto.identityserver.sdk.haapi;

import java.util.function.Consumer;

import se.braveto.identityserver.sdk.Nullable;

/**
 * HAAPI form action fields.
 * <p/>
 * This class can be used to add the different field types to the HAAPI form action.
 * See {@link RequestModel.FormActionWithFields#addFormActionFields(Consumer)}
 * and {@link RequestModel.ContinueActionWithFields#addContinueFormActionFields(Consumer)}.
 */
public interface FormActionFields
{
    /**
     * Add an empty text field for username.
     *
     * @param name  defines the name used in HTML form.
     * @param label defines the message used in HTML form.
     * @see #addUsernameField(String, Message, String)
     */
    default void addUsernameField(String name, Message label)
    {
        // Passes a null value so the field starts empty; the call then goes on to the
        // three-argument overload, which adds a null placeholder.
        addUsernameField(name, label, null);
    }

    /**
     * Add a text field prefilled with the supplied value.
     *
     * @param name  defines the name used in HTML form.
     * @param label defines the message used in HTML form.
     * @param value an optional value to prefill the user input with.
     * @see #addUsernameField(String, Message, String, Message)
     */
    default void addUsernameField(String name, Message label, @Nullable String value)
    {
        // Passes a null placeholder, so implementations only need to handle the four-argument
        // form.
        addUsernameField(name, label, value, null);
    }

    /**
     * Add a text field prefilled with the supplied value and a placeholder.
     *
     * @param name        defines the name used in HTML form.
     * @param label       defines the message used in HTML form.
     * @param value       an optional value to prefill the user input with.
     * @param placeholder a placeholder message for the field.
     */
    void addUsernameField(String name, Message label, @Nullable String value, Message placeholder);

    /**
     * Add an input type of password.
     *
     * @param name  defines the name used in HTML form.
     * @param label defines the message used in HTML form.
     */
    void addPasswordField(String name, Message label);

    /**
     * Add an input type of password with a placeholder.
     *
     * @param name        defines the name used in HTML form.
     * @param label       defines the message used in HTML form.
     * @param placeholder a placeholder message for the field.
     */
    void addPasswordField(String name, Message label, Message placeholder);

    /**
     * Allows to select zero or one option out of several defined options.
     * <pre>
     * {@code
     * <select name="model.looking-for">
     *     <option value="singles">all singles</option>
     *     <option selected value="married">all married</option>
     *     <option value="indifferent">everyone looks good to me</option>
     * </select>
     * }
     * </pre>
     *
     * @param name            the HTML form parameter name
     * @param label           Defines a {@link Message.Label} or {@link Message.Heading} message.
     * @param configureOption {@link FormActionSelectFieldOptions}
     * @see FormActionSelectFieldOptions
     */
    void addSelectField(String name, Message label, Consumer<? super FormActionSelectFieldOptions> configureOption);

    /**
     * Allows to provide a defined field to the HAAPI client which will not be displayed to the user, but carry some defined information.
     * <pre>
     * {@code
     * <input type="hidden" name="static-label">
     * }
     * </pre>
     *
     * @param name  defines the name used in HTML form.
     * @param value the value of the field.
     */
    void addHiddenField(String name, String value);

    /**
     * Add a text field of type <code>"text"</code>.
     *
     * @param name  defines the name used in HTML form.
     * @param label defines the message used in HTML form.
     */
    default void addTextField(String name, Message label)
    {
        // The cast to String is needed because a bare null would also match the overload that
        // takes a FieldKind, and the call would not compile.
        addTextField(name, label, (String) null, null);
    }

    /**
     * Add a text field of type <code>"text"</code> with a optional value.
     *
     * @param name  defines the name used in HTML form.
     * @param label defines the message used in HTML form.
     */
    default void addTextField(String name, Message label, @Nullable String value)
    {
        // Placeholder is null here; the value may be null as well, which leaves the field empty.
        addTextField(name, label, value, null);
    }

    /**
     * Add a text field of type <code>"text"</code> with a optional value and a placeholder.
     *
     * @param name        defines the name used in HTML form.
     * @param label       defines the message used in HTML form.
     * @param value       an optional value to prefill the user input with.
     * @param placeholder a placeholder message for the field.
     */
    void addTextField(String name, Message label, @Nullable String value, Message placeholder);

    /**
     * Add a text field of a certain {@link FieldKind}.
     *
     * @param name  defines the name used in HTML form.
     * @param label defines the message used in HTML form.
     * @param kind  {@link FieldKind}
     */
    default void addTextField(String name, Message label, FieldKind kind)
    {
        // With kind given, both value and placeholder default to null, and the call goes to the
        // five-argument form.
        addTextField(name, label, kind, null, null);
    }

    /**
     * Add a text field of a certain {@link FieldKind} with a optional value.
     *
     * @param name  defines the name used in HTML form.
     * @param label defines the message used in HTML form.
     * @param kind  {@link FieldKind}
     */
    default void addTextField(String name, Message label, FieldKind kind, @Nullable String value)
    {
        // Only the placeholder defaults to null; the value is passed through as given, null
        // included.
        addTextField(name, label, kind, value, null);
    }

    /**
     * Add a text field of a certain {@link FieldKind} with a optional value and a placeholder.
     *
     * @param name        defines the name used in HTML form.
     * @param label       defines the message used in HTML form.
     * @param kind        {@link FieldKind}
     * @param placeholder a placeholder message for the field.
     */
    void addTextField(String name, Message label, FieldKind kind, @Nullable String value, Message placeholder);

    /**
     * Add a checkbox field with the given value.
     *
     * @param name  defines the name used in HTML form.
     * @param label defines the message used in HTML form.
     * @param value the value of this checkbox
     */
    void addCheckboxField(String name, Message label, String value, boolean checked, boolean readonly);
}
