/*
 * Callback that receives each path the directory watcher reports.
 */
package se.braveto.identityserver.filesystem;

import java.nio.file.Path;

@FunctionalInterface
public interface DirectoryEventHandler
{
    void handle(Path path);
}
