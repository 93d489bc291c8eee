package se.braveto.identityserver.errors;

/**
 * The generic error, which templates get as {@code $Error}.
 */
public final class GenericError
{
}
