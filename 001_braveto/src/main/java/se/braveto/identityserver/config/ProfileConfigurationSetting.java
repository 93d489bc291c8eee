package se.braveto.identityserver.config;

public interface ProfileConfigurationSetting extends ConfigurationSetting
{
    /**
     * Returns the name of the profile, similar to the type, but intended for the end user.
     * Can be used to differentiate different instances of a profile for example
     */
    String getProfileName();

    /**
     * Returns the type of the profile.
     */
    String getType();

    /**
     * Whether the server will display a detailed error message with a specific cause which can be a security risk,
     * as opposed to a generic error message
     */
    boolean isExposeDetailedErrorMessages();
}
