package se.braveto.identityserver.sdk.haapi;

import java.util.Optional;

/**
 * The view model a HAAPI representation is built from, handed by the server.
 */
public interface RepresentationModel
{
    /**
     * An Optional, so callers must tell empty apart from false.
     */
    Optional<Boolean> getOptionalBoolean(String key);

    String getString(String key);
}
