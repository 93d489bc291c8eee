package se.braveto.identityserver.sdk.haapi;

/**
 * The options of a select field, handed by the server to the callback of
 * {@link FormActionFields#addSelectField}.
 */
public interface FormActionSelectFieldOptions
{
}
