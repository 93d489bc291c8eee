/*
 * Adapts a single-thread ScheduledExecutorService to JobScheduler, so one-shot delays, fixed-rate
 * repeats and immediate submissions all queue onto the same named thread. Jobs therefore run one
 * at a time, and a slow job delays every job behind it. close shuts the executor down at once
 * instead of waiting for queued work.
 */
package se.braveto.identityserver.util;

import java.io.Closeable;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A {@link JobScheduler} that runs all jobs, one at a time, on a single background thread.
 */
public final class CoreJobScheduler implements JobScheduler, Closeable
{
    private final ScheduledExecutorService _executor;

    public CoreJobScheduler(boolean daemonThreads)
    {
        _executor = Executors.newSingleThreadScheduledExecutor(runnable ->
        {
            Thread thread = new Thread(runnable, "core-job-scheduler");
            // With daemon threads the JVM can exit without close being called; with non-daemon
            // threads, close must be called or the thread keeps the process alive.
            thread.setDaemon(daemonThreads);
            return thread;
        });
    }

    @Override
    public void schedule(Runnable job, Duration delay)
    {
        _executor.schedule(job, delay.toMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public void schedule(Runnable job, Duration initialDelay, Duration period)
    {
        _executor.scheduleAtFixedRate(job, initialDelay.toMillis(), period.toMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public void submit(Runnable job)
    {
        _executor.execute(job);
    }

    @Override
    public void close() throws IOException
    {
        // Pending and repeating jobs are dropped.
        _executor.shutdownNow();
    }
}
