package se.braveto.identityserver.sdk.haapi;

/**
 * The properties of a HAAPI step, filled by a plug-in through the server's builders.
 */
public interface Properties
{
}
