/*
 * Read-only view of an authenticator: its ids, ACR, description, URL, type and default flag.
 */
package se.braveto.identityserver.authentication;

/**
 * Represents an Authenticator.
 */
public interface Authenticator {

    boolean isDefault();

    String getAcr();

    String getAuthenticatorId();

    String getId();

    String getDescription();

    String getUrl();

    String getType();
}
