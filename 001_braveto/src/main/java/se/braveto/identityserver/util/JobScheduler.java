package se.braveto.identityserver.util;

import java.time.Duration;

/**
 * Runs jobs in the background: once after a delay, repeatedly at a fixed period, or as soon as possible.
 */
public interface JobScheduler
{
    void schedule(Runnable job, Duration delay);

    /**
     * Repeats the job every period once the initial delay has passed.
     */
    void schedule(Runnable job, Duration initialDelay, Duration period);

    void submit(Runnable job);
}
