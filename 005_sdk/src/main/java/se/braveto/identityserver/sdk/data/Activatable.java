package se.braveto.identityserver.sdk.data;

import java.time.Instant;

/**
 * An interface to indicate that something can be activated and have an expiration date.
 *
 * @param <Status> - an enum type with the different statuses.
 */
public interface Activatable<Status extends Enum<?>>
{
    /**
     * Get the enum that represents the active status.
     *
     * @return the enum that represents the active status.
     */
    Status getEnumActiveStatus();

    /**
     * Get the current status.
     *
     * @return the current status.
     */
    Status getStatus();

    /**
     * Get the expiration time as UNIX time in seconds.
     *
     * @return the expiration time as UNIX time in seconds.
     */
    long getExpires();

    /**
     * Check whether this is active, meaning that the {@link #getStatus()} is the same as {@link #getEnumActiveStatus()}
     * and the {@link #getExpires()} is greater than the current time.
     *
     * @return {@code true} if the above conditions are satisfied, otherwise {@code false}.
     */
    default boolean isActive()
    {
        // The expiry check is strict, so an object whose expiry equals the current second already
        // counts as inactive. The active status is the receiver of equals, so a null current
        // status yields false rather than throwing.
        return getEnumActiveStatus().equals(getStatus())
               && Instant.now().getEpochSecond() < getExpires();
    }
}
