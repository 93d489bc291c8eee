package se.braveto.identityserver.sdk.config;

/**
 * Marks the configuration interface of a plug-in.
 */
public interface Configuration
{
}
