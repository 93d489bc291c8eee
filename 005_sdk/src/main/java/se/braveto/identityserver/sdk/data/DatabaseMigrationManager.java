package se.braveto.identityserver.sdk.data;

import se.braveto.identityserver.sdk.Nullable;

/**
 * Interface for performing database upgrades or downgrades.
 */
public interface DatabaseMigrationManager
{
    /**
     * Run a changelog with no filtering contexts.
     *
     * @param masterChangeLogPath Path to the master changelog file.
     */
    void runMigration(String masterChangeLogPath);

    /**
     * Run a changelog with an optional context.
     *
     * @param masterChangeLogPath Path to the master changelog file.
     * @param context A context to use for selectively running the changelog. May be null to run without context.
     */
    void runMigration(String masterChangeLogPath, @Nullable String context);

    /**
     * Roll back the database to a known tag.
     *
     * @param masterChangeLogPath Path to the master changelog file.
     * @param tag A tag known to this changelog.
     */
    void rollback(String masterChangeLogPath, String tag);

    /**
     * Show the current migration status.
     *
     * @param masterChangeLogPath Path to the master changelog file.
     */
    default void showStatus(String masterChangeLogPath)
    {
        // Delegates with verbose set to false, so implementers only need to provide the
        // two-argument form.
        showStatus(masterChangeLogPath, false);
    }

    /**
     * Show the current migration status.
     *
     * @param masterChangeLogPath Path to the master changelog file.
     * @param verbose Whether to show the status in verbose mode.
     */
    void showStatus(String masterChangeLogPath, boolean verbose);
}
