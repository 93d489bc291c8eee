/*
 * Serves messages from a snapshot held in an AtomicReference and rebuilt when files under the
 * resource directories change. The constructor gives a Reloader a setter for that reference.
 * ResourceDirectoriesReloader loads once, synchronously, inside onReload, then starts a watcher
 * thread. Watcher events pass through one throttled runnable that reloads and publishes a new
 * StaticMessageProviderMap. Each reload builds a new object and then swaps it in, so readers see
 * one snapshot or the next and never a mix.
 */
package se.braveto.identityserver.localization;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.braveto.identityserver.filesystem.DirectoryEventHandler;
import se.braveto.identityserver.filesystem.DirectoryEventWatcher;
import se.braveto.identityserver.sdk.NonEmptyList;
import se.braveto.identityserver.util.JobScheduler;
import se.braveto.identityserver.util.ThrottledRunnable;

/**
 * A thread-safe reloadable implementation of an {@link MessageProviderMap}.
 */
public final class ReloadableMessageProviderMap extends MessageProviderMap implements Closeable
{
    private static final Logger _logger = LoggerFactory.getLogger(ReloadableMessageProviderMap.class);

    private final AtomicReference<StaticMessageProviderMap> _messagesRef;
    private final Reloader _reloader;

    public ReloadableMessageProviderMap(NonEmptyList<String> resourcesDirectories, JobScheduler jobScheduler)
    {
        this(new ResourceDirectoriesReloader(resourcesDirectories, jobScheduler));
    }

    ReloadableMessageProviderMap(Reloader reloader)
    {
        _logger.trace("Creating ReloadableMessageProviderMap with reloader of type {}", reloader.getClass().getName());
        _messagesRef = new AtomicReference<>();
        _reloader = reloader;
        // With ResourceDirectoriesReloader the first load runs inside this call, so the reference
        // is set before the constructor returns. The getters below rely on this, since they
        // dereference it without a null check.
        reloader.onReload(_messagesRef::set);
    }

    @Override
    public ImmutableSet<Locale> getSupportedLocales()
    {
        return _messagesRef.get().getSupportedLocales();
    }

    @Override
    protected ImmutableMap<String, Map<String, String>> getMessageMapByLocale()
    {
        return _messagesRef.get().getMessageMapByLocale();
    }

    @Override
    public void close() throws IOException
    {
        // Only reloaders that hold resources are closed, and closeQuietly discards any
        // IOException.
        if (_reloader instanceof Closeable)
        {
            IOUtils.closeQuietly((Closeable) _reloader);
        }
    }

    interface Reloader
    {
        /**
         * Implementations pass each new snapshot to the consumer, including the first one.
         */
        void onReload(Consumer<StaticMessageProviderMap> reloadMessages);
    }

    static final class ResourceDirectoriesReloader implements Reloader, Closeable
    {
        private final NonEmptyList<String> _resourcesDirectories;
        private final DirectoryEventWatcher _directoryEventWatcher;
        /**
         * Starts as null. The compareAndSet in onReload lets exactly one callback be registered.
         */
        private final AtomicReference<Consumer<StaticMessageProviderMap>> _reloadCallback = new AtomicReference<>();

        ResourceDirectoriesReloader(NonEmptyList<String> resourcesDirectories, JobScheduler jobScheduler)
        {
            _logger.trace("Creating ResourceDirectoriesReloader with resource directories {}", resourcesDirectories);

            _resourcesDirectories = resourcesDirectories;

            // One handler instance is shared by every watched directory, so changes in any of them
            // all go through the same ThrottledRunnable, set to two seconds.
            BatchDirectoryEventHandler reloadHandler = new BatchDirectoryEventHandler(new ThrottledRunnable(
                    this::reload, Duration.ofSeconds(2), true, jobScheduler));

            Map<Path, DirectoryEventHandler> directoryEventHandlers =
                    new HashMap<>(_resourcesDirectories.size());

            for (String resource : _resourcesDirectories)
            {
                Path resourceDir = Paths.get(resource);
                directoryEventHandlers.put(resourceDir, reloadHandler);
            }
            _directoryEventWatcher = createWatcher(jobScheduler, directoryEventHandlers, resourcesDirectories);
        }

        private static DirectoryEventWatcher createWatcher(JobScheduler jobScheduler,
                                                           Map<Path, DirectoryEventHandler> directoryEventHandlers,
                                                           NonEmptyList<String> resourcesDirectories)
        {

            try
            {
                return new DirectoryEventWatcher(directoryEventHandlers, jobScheduler);
            }
            catch (Throwable e)
            {
                _logger.error("Unable to initialize DirectoryEventWatcher for {}", resourcesDirectories);
                // Any failure, errors included, is logged and rethrown unchecked, so constructing
                // the reloader fails.
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onReload(Consumer<StaticMessageProviderMap> reloadMessages)
        {
            Preconditions.checkNotNull(reloadMessages);

            // A second registration throws IllegalStateException rather than replacing the first
            // callback.
            if (_reloadCallback.compareAndSet(null, reloadMessages))
            {
                _logger.trace("Accepted onReload callback");
                try
                {
                    _logger.trace("Loading messages for the first time");
                    // The finally block starts the watcher even if this first load throws, and the
                    // exception still reaches the caller.
                    reload();
                }
                finally
                {
                    // Start watching the filesystem after loading for the first time
                    startWatchingResourceDirectories();
                }
            }
            else
            {
                throw new IllegalStateException("Attempted to set onReload callback but it was already set");
            }
        }

        private void reload()
        {
            _logger.info("Reloading messages Map");

            long startTime = System.currentTimeMillis();

            ImmutableMap<String, Map<String, String>> messageMaps = MessageResourcesLoader.loadMessages(
                    _resourcesDirectories);

            _logger.debug("Reloaded messages Map in {}ms", System.currentTimeMillis() - startTime);

            // The marker is touched before the new snapshot is published to the callback.
            touchMessageMarker();

            _reloadCallback.get().accept(new StaticMessageProviderMap(messageMaps));
        }

        private void touchMessageMarker()
        {
            // Create the marker file, or update its modification time if it already exists
            File messageMarker = new File(".reload");
            // '.reload' is resolved against the process working directory. It is created when
            // missing, and otherwise only its modification time is updated. A failed create is
            // logged, and the reload goes on.
            if (!messageMarker.exists())
            {
                try
                {
                    messageMarker.createNewFile();
                }
                catch (IOException e)
                {
                    _logger.error("Could not create messageMarker");
                }
            }
            else
            {
                messageMarker.setLastModified(System.currentTimeMillis());
            }
        }

        private void startWatchingResourceDirectories()
        {
            _logger.debug("Activating MessageProviderMap directory event watcher");

            Thread thread = new Thread(_directoryEventWatcher, "resource-directories-reloader");
            // A daemon thread does not keep the JVM alive at shutdown. The guard in onReload means
            // this runs once per reloader.
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public void close()
        {
            _logger.debug("Closing ReloadableMessageProviderMap");

            IOUtils.closeQuietly(_directoryEventWatcher);
        }
    }

    private static class BatchDirectoryEventHandler implements DirectoryEventHandler
    {
        private final ThrottledRunnable _runnable;

        BatchDirectoryEventHandler(ThrottledRunnable runnable)
        {
            _runnable = runnable;
        }

        @Override
        public void handle(Path modifiedPath)
        {
            _logger.trace("Detected modification of path {}", modifiedPath);

            // The changed path is only logged. Any change triggers a full reload through the
            // throttled runnable.
            _runnable.run();
        }
    }
}
