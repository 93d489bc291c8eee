/*
 * Builds an unrecoverable exception with the IntrospectCause action and the parsing error code,
 * passing the message through and null for the other two arguments.
 */
package se.braveto.identityserver.haapi.android.driver

internal fun toParsingException(message: String): IdsvrHaapiException {
    return IdsvrHaapiException.Unrecoverable(
        UnrecoverableAction.IntrospectCause,
        DriverErrorCodes.PARSING_EXCEPTION,
        null,
        message,
        null)
}
