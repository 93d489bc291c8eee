/*
 * Empty marker type that other configuration setting interfaces extend.
 */
package se.braveto.identityserver.config;

public interface ConfigurationSetting
{
}
