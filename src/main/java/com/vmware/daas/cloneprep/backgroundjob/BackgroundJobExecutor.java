/*
 * Schedules a fixed list of background jobs on one shared scheduled thread pool, sized to one
 * thread per job so no job waits for another's thread. initialize creates the pool and registers
 * every job to repeat with a fixed delay between the end of one run and the start of the next,
 * using the job's initial and repeat intervals in whole seconds. shutdown stops the pool and
 * clears the field, so a later initialize builds a new one. Both methods lock on the class,
 * guarding the shared static executor field.
 */
package com.vmware.daas.cloneprep.backgroundjob;

import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.internalvm.InternalVmSweeper;
import com.vmware.daas.cloneprep.internalvm.ParentVmRecoverer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class BackgroundJobExecutor
{
    private static final CPLogger logger = new CPLogger(BackgroundJobExecutor.class);

    private static ScheduledExecutorService EXECUTOR = null;

    private static final BackgroundJob[] BACKGROUND_JOBS = new BackgroundJob[] {
            new InternalVmSweeper(),
            new ParentVmRecoverer() };

    public static synchronized void initialize()
    {
        // Repeated calls do nothing while a pool exists, so jobs are never scheduled twice.
        if (EXECUTOR != null)
        {
            logger.info("BackgroundJobExecutor is already initialized");
            return;
        }

        logger.info("Initializing BackgroundJobExecutor");
        EXECUTOR = Executors.newScheduledThreadPool(
                BACKGROUND_JOBS.length,
                new BackgroundThreadFactory());

        for (BackgroundJob job : BACKGROUND_JOBS)
        {
            logger.info("info: initializing background job with initial delay "
                    + job.getInitialWakeupInterval().getSeconds() + "sec. and delay "
                    + job.getWakeupInterval().getSeconds() + "sec.");

            // scheduleWithFixedDelay rejects a repeat delay of zero or less, and stops repeating a
            // job whose run throws.
            EXECUTOR.scheduleWithFixedDelay(job,
                    job.getInitialWakeupInterval().getSeconds(),
                    job.getWakeupInterval().getSeconds(),
                    TimeUnit.SECONDS);
        }

        logger.info("Initialized BackgroundJobExecutor");
    }

    public static synchronized void shutdown()
    {
        // Must follow initialize, since EXECUTOR is dereferenced; shutdownNow also interrupts any
        // job that is running.
        EXECUTOR.shutdownNow();
        EXECUTOR = null;
    }

    private static final class BackgroundThreadFactory implements ThreadFactory
    {
        private final static String prefix = "BackgroundJob";
        /**
         * Static, so thread names keep counting (BackgroundJob-1, BackgroundJob-2, ...) across
         * every pool this class creates.
         */
        private static int counter = 1;

        @Override
        public Thread newThread(Runnable r)
        {
            return new Thread(r, String.format("%s-%d", prefix, counter++));
        }
    }
}
