package se.braveto.identityserver.sdk.haapi;

/**
 * The actions a HAAPI step continues with, filled by a plug-in through the server's builders.
 */
public interface ContinuationActions
{
}
