package se.braveto.identityserver.util;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Coalesces bursts of run() calls so the wrapped runnable executes at most once per scheduled
 * window; calls arriving while a window is open only mark it dirty.
 */
public final class ThrottledRunnable implements Runnable
{
    private static final Logger _logger = LoggerFactory.getLogger(ThrottledRunnable.class);

    private final Runnable _runnable;
    private final Duration _minimumTimeBetweenExecutions;
    private final boolean _delayFirstExecution;
    private final AtomicBoolean _acceptNewRequest = new AtomicBoolean(true);
    private final Runnable _batchAwareRunnable = new BatchAwareRunnable();

    private final JobScheduler _jobScheduler;
    private final AtomicBoolean _dirty = new AtomicBoolean(false);

    public ThrottledRunnable(
            Runnable runnable,
            Duration minimumTimeBetweenExecutions,
            boolean delayFirstExecution,
            JobScheduler jobScheduler)
    {
        _runnable = runnable;
        _minimumTimeBetweenExecutions = minimumTimeBetweenExecutions;
        _delayFirstExecution = delayFirstExecution;
        _jobScheduler = jobScheduler;
    }

    @Override
    public void run()
    {
        // Only the first caller after a window closes wins this flag, so exactly one follow-up job
        // is scheduled per window.
        if (_acceptNewRequest.getAndSet(false))
        {
            if (!_delayFirstExecution)
            {
                runImmediately();
            }
            else
            {
                _logger.trace("Delaying execution of underlying runnable");
                _dirty.set(true);
            }

            // The follow-up job runs the work again only if another request arrived after the last
            // execution.
            _jobScheduler.schedule(_batchAwareRunnable, _minimumTimeBetweenExecutions);
        }
        else
        {
            _logger.trace("Marking runnable as dirty, will run later");
            _dirty.set(true);
        }
    }

    private void runImmediately()
    {
        _logger.trace("Running underlying runnable");
        // Cleared before the run, so a request that arrives while it runs stays marked, and a
        // failed run is not retried by the pending follow-up job.
        _dirty.set(false);
        try
        {
            _runnable.run();
        }
        catch (Exception e)
        {
            _logger.warn("Error running batch Runnable", e);
        }
    }

    private class BatchAwareRunnable implements Runnable
    {
        @Override
        public void run()
        {
            if (_dirty.get())
            {
                runImmediately();
                // The window stays closed for one more follow-up, which runs the requests that
                // arrived while this run was going on.
                _jobScheduler.schedule(this, _minimumTimeBetweenExecutions);
                return;
            }
            else
            {
                _logger.trace("Dropping request to run (already ran since last request)");
            }
            // Reopened only by a follow-up that finds nothing to run, so requests during the window
            // fold into the follow-up instead of scheduling another.
            _acceptNewRequest.set(true);
        }
    }
}
