/*
 * Watches directory trees and passes each changed path to the handler given for that tree, running
 * the handlers as jobs on the JobScheduler. The constructor registers every existing directory and
 * its subdirectories with one WatchService, and it queues all other paths in a bounded pending
 * queue. run blocks on the service in a loop, and it also schedules a job that drains the queue
 * and registers entries that have since become directories. When a key stops being valid, its
 * directory goes back to the queue. If run is called again while it is running, the call returns
 * at once. When the loop ends, the watcher closes itself, so it cannot run again.
 */
package se.braveto.identityserver.filesystem;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.braveto.identityserver.util.JobScheduler;

/**
 * A {@link Runnable} that will process directory events (that are supplied upon construction and cannot be added
 * afterwards).
 */
public class DirectoryEventWatcher implements Runnable, Closeable
{
    private static final Logger _logger = LoggerFactory.getLogger(DirectoryEventWatcher.class);

    private final WatchService _watchService;
    /**
     * Maps each watch key to its directory and handler. Both the run loop and the pending-path
     * job, which runs through the scheduler, read and update this map, so it is a concurrent map.
     */
    private final Map<WatchKey, Pair<Path, DirectoryEventHandler>> _watchers;
    private final JobScheduler _jobScheduler;
    /**
     * _running guards the loop against a second concurrent run. _closed makes run fail after
     * close.
     */
    private final AtomicBoolean _running = new AtomicBoolean(false);
    private final AtomicBoolean _closed = new AtomicBoolean(false);
    /**
     * Holds paths that are not yet directories. It has a capacity of 256, so offer returns false
     * and drops the entry once 256 entries are queued.
     */
    private final BlockingDeque<Pair<Path, DirectoryEventHandler>> _pendingHandlers = new LinkedBlockingDeque<>(256);

    public DirectoryEventWatcher(Map<Path, DirectoryEventHandler> directoryEventHandlers, JobScheduler jobScheduler)
            throws IOException
    {
        if (_logger.isTraceEnabled())
        {
            _logger.trace("Creating DirectoryEventWatcher for paths: {}",
                          directoryEventHandlers.keySet().stream().map(Path::toString)
                                  .collect(Collectors.joining(", ")));
        }

        _jobScheduler = jobScheduler;
        _watchService = FileSystems.getDefault().newWatchService();
        // The capacity is set to twice the number of paths so the map starts with room for their
        // keys. Subdirectories may add more keys later.
        _watchers = new ConcurrentHashMap<>(directoryEventHandlers.size()*2);
        directoryEventHandlers.forEach((path, handler) ->
        {
            // A missing path or a plain file cannot be registered, so it waits in the queue until
            // the pending monitor sees it as a directory.
            if (path.toFile().isDirectory())
            {
                _logger.trace("Registering path with file watcher: {}", path);
                // callHandler is false here, so files already present at construction are
                // registered but not reported to the handler.
                registerRecursive(path, handler, false);
            }
            else
            {
                _logger.debug("Cannot start watching path as it is not a directory, will monitor it instead: {}", path);
                _pendingHandlers.offer(Pair.of(path, handler));
            }
        });
    }

    @Override
    public void run()
    {
        if (_closed.get())
        {
            throw new IllegalStateException("Cannot run, already closed");
        }

        // compareAndSet lets only one caller enter the loop. Any other caller finds _running
        // already true and returns.
        if (!_running.compareAndSet(false, true))
        {
            _logger.trace("Already running, ignoring request to run.");
            return;
        }

        // periodically retry paths that could not be watched yet
        _jobScheduler.schedule(createPendingPathMonitor(), Duration.ofSeconds(2), Duration.ofSeconds(5));

        // The loop ends when close clears _running, when the thread is interrupted, or when one of
        // the breaks below fires.
        while (_running.get() && !Thread.currentThread().isInterrupted())
        {
            WatchKey key;

            try
            {
                // Blocks until a registered directory has events. Closing the service makes take
                // throw ClosedWatchServiceException.
                key = _watchService.take();
            }
            catch (InterruptedException e)
            {
                _logger.info("Watcher service interrupted");
                _running.set(false);
                break;
            }
            catch (ClosedWatchServiceException e)
            {
                _logger.info("Watcher service closed");
                _running.set(false);
                break;
            }

            // The lookup gives null when the key was removed from the map, for example by close
            // clearing it, so such a key is cancelled and skipped.
            Pair<Path, DirectoryEventHandler> entry = _watchers.get(key);
            if (entry == null)
            {
                _logger.warn("WatchKey {} unrecognized, cancelling it.", key);
                key.cancel();
                continue;
            }

            Path dir = entry.getLeft();
            DirectoryEventHandler handler = entry.getRight();
            for (WatchEvent<?> event : key.pollEvents())
            {
                _logger.trace("Got event: {} - {}", event.kind().name(), event.context());

                WatchEvent.Kind<?> kind = event.kind();
                if (StandardWatchEventKinds.OVERFLOW.equals(kind))
                {
                    // TODO handle
                    continue;
                }

                WatchEvent<Path> ev = cast(event);
                Path name = ev.context();
                // The event context is a name relative to the watched directory, so it is resolved
                // against dir to get the full path.
                Path child = dir.resolve(name);

                // if a new directory is created add a watcher for it
                if (StandardWatchEventKinds.ENTRY_CREATE.equals(kind)
                        && Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS))
                {
                    _logger.trace("Detected creation of new sub-directory, registering handler for it");
                    // A new directory is walked with callHandler true. This reports files and
                    // subdirectories that were created inside it before its own registration took
                    // effect, since the service never sent events for those.
                    registerRecursive(child, handler, true);
                }
                else
                {
                    // inform the handler
                    handleSafely(child, handler);
                }
            }

            // if the watcher should no longer be monitored then remove it
            if (!key.reset())
            {
                // reset returns false once the key is no longer valid, for example when its
                // directory was deleted. The directory is then dropped from the map, the handler
                // is told about the directory itself, and the directory is queued so it can be
                // watched again if it reappears.
                _watchers.remove(key);
                handleSafely(dir, handler);
                _logger.trace("Watch key is no longer valid for directory: {}. Will start monitoring path.", dir);
                _pendingHandlers.offer(Pair.of(dir, handler));
                _logger.trace("Currently listening for events in {} directories", _watchers.size());
                if (_watchers.isEmpty())
                {
                    _logger.info("DirectoryEventWatcher no longer watching any directories, {} being monitored and will be watched when created", _pendingHandlers.size());
                }
            }
        }

        _logger.info("DirectoryEventWatcher has been stopped, the following paths are not longer being monitored: {}",
                     _watchers.values().stream().map(Pair::getLeft).map(Object::toString)
                             .collect(Collectors.joining(", ")));
        // The watcher closes itself after the loop, which sets _closed, so any later run throws
        // IllegalStateException.
        IOUtils.closeQuietly(this);
    }

    /**
     * Runs the handler as a scheduler job, not on the loop thread, so a slow handler does not hold
     * up taking keys. Exceptions are logged at debug level and swallowed.
     */
    private void handleSafely(Path path, DirectoryEventHandler handler)
    {
        _jobScheduler.submit(() ->
        {
            try
            {
                handler.handle(path);
            }
            catch (Exception e)
            {
                _logger.debug("Error handling change in path {}: {}", path, e);
            }
        });
    }

    /**
     * The inner runnable drains the queue into a list first, so entries offered back at the end of
     * the pass wait for the next scheduled run instead of being checked again in the same pass.
     * The outer wrapper catches any exception and logs it, so it does not reach the scheduler.
     */
    private Runnable createPendingPathMonitor()
    {
        Runnable runnable = () ->
        {
            List<Pair<Path, DirectoryEventHandler>> handlers = new ArrayList<>(_pendingHandlers.size());
            _pendingHandlers.drainTo(handlers);
            if (!handlers.isEmpty())
            {
                _logger.trace("Running pending path monitor, checking {} paths", handlers.size());
                for (Pair<Path, DirectoryEventHandler> entry : handlers)
                {
                    Path dir = entry.getLeft();
                    DirectoryEventHandler handler = entry.getRight();
                    if (dir.toFile().isDirectory())
                    {
                        // callHandler is true, so everything already inside a directory that
                        // appeared late is reported to the handler.
                        registerRecursive(dir, handler, true);
                    }
                    else
                    {
                        _logger.trace("Path {} still not a directory, will keep monitoring it but cannot start " +
                                      "watching it now", dir);
                        _pendingHandlers.offer(entry);
                    }
                }
            }
        };

        return () ->
        {
            try
            {
                runnable.run();
            }
            catch (Exception e)
            {
                _logger.info("Problem while trying to add monitors for directories which could not be watched. This " +
                             "means that some directories may not yet be watched for changes, but the server should " +
                             "continue to work without problems. Exception was: {}", e.toString());
            }
        };
    }

    /**
     * Registers the given directory with the watch service. If the path turns out not to be a directory, it is
     * queued for monitoring instead.
     *
     * @return false if the directory is already watched, true otherwise
     */
    private boolean registerNonRecursive(Path dir, DirectoryEventHandler handler)
    {
        // currentlyWatched rebuilds the set of directories on every call, so each registration
        // takes time in proportion to the number of watched directories. The false return makes
        // registerRecursive skip that subtree.
        if (currentlyWatched().contains(dir))
        {
            _logger.trace("Already watching directory, ignoring call to register it: {}", dir);
            return false;
        }

        try
        {
            WatchKey key = dir.register(_watchService, StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY,
                    StandardWatchEventKinds.OVERFLOW);
            // Registering a directory again with the same service returns its existing key, so put
            // can replace an earlier entry. prev then shows whether the stored directory changed.
            Pair<Path, DirectoryEventHandler> prev = _watchers.put(key, Pair.of(dir, handler));

            if (_logger.isTraceEnabled())
            {
                if (prev == null)
                {
                    _logger.trace("Registered directory event listener for directory: {}", dir);
                }
                else if (!dir.equals(prev.getLeft()))
                {
                    _logger.trace("Updated directory event listener from: {} to {}", prev.getLeft(), dir);
                }
            }
        }
        catch (NotDirectoryException e)
        {
            _logger.debug("Could not start watching path {} (not a directory). Will start monitoring it.", dir);
            _pendingHandlers.offer(Pair.of(dir, handler));
        }
        catch (IOException e)
        {
            _logger.warn("Error trying to start watching directory {}: {}", dir, e);
        }

        // Returns true for every directory that was not already watched, including one whose
        // registration was queued or failed with an IOException.
        return true;
    }

    /**
     * Walks the tree depth-first. preVisitDirectory registers each directory, and visitFile
     * reports each file when callHandler is true. If the walk fails, for example because start no
     * longer exists, start is queued for a later retry by the pending monitor.
     */
    private void registerRecursive(Path start, DirectoryEventHandler handler, boolean callHandler)
    {
        try
        {
            Files.walkFileTree(start, new SimpleFileVisitor<Path>()
            {
                @Nonnull
                @Override
                public FileVisitResult visitFile(@Nonnull Path file, @Nonnull BasicFileAttributes attrs)
                {
                    if (callHandler)
                    {
                        _logger.trace("Notifying handler of file created under new directory: {}", file.getFileName());
                        handleSafely(file, handler);
                    }

                    return FileVisitResult.CONTINUE;
                }

                @Nonnull
                @Override
                public FileVisitResult preVisitDirectory(@Nonnull Path dir, @Nonnull BasicFileAttributes attrs)
                {
                    boolean registered = registerNonRecursive(dir, handler);

                    if (registered)
                    {
                        if (callHandler)
                        {
                            handleSafely(dir, handler);
                        }

                        return FileVisitResult.CONTINUE;
                    }
                    else
                    {
                        // already watched, skip its subtree and continue with siblings
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                }
            });
        }
        catch (IOException e)
        {
            _logger.debug("Failed to register path: {} due to {}. Will attempt again later.", start, e);
            // The offer returns false when the queue already holds 256 paths. In that case start
            // is only logged and is not retried.
            boolean addedOK = _pendingHandlers.offer(Pair.of(start, handler));
            if (!addedOK)
            {
                _logger.warn("Too many paths pending registration! Cannot monitor path {}", start);
            }
        }
        finally
        {
            _logger.debug("Currently listening for events in {} directories", _watchers.size());
        }
    }

    @Override
    public void close()
    {
        // Closes the watch service, so a run blocked in take returns and stops.
        _closed.set(true);
        _running.set(false);
        // Clearing the queue and the map leaves nothing for the pending monitor job to register.
        _pendingHandlers.clear();
        _watchers.clear();
        IOUtils.closeQuietly(_watchService);
    }

    @SuppressWarnings("unchecked")
    private static <T> WatchEvent<T> cast(WatchEvent<?> event)
    {
        return (WatchEvent<T>) event;
    }

    /**
     * Builds a new set of the directories held in _watchers on each call. Each call scans every
     * entry.
     */
    private Set<Path> currentlyWatched()
    {
        return _watchers.values().stream().map(Pair::getLeft).collect(Collectors.toSet());
    }

}
