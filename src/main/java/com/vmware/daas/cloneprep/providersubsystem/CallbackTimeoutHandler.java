/*
 * Fails provider completion callbacks that are not resolved within fifteen minutes, using a single
 * shared instance. start() launches one worker thread that loops on a DelayQueue of timeout tasks
 * while the polling flag is set. addCallback() registers a callback in both the queue and a map.
 * removeCallback() takes it back out of both once the provider answers. When a task's deadline
 * passes, the worker drops it from the map and reports CallbackTimedOut through the callback's
 * onFailure. stop() clears the flag and interrupts the worker.
 */
package com.vmware.daas.cloneprep.providersubsystem;

import com.vmware.daas.cloneprep.action.cpe.CpeAction;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class CallbackTimeoutHandler {
    private static final CPLogger logger = new CPLogger(CallbackTimeoutHandler.class);

    /**
     * Timeout entry for one callback; its deadline is fixed when it is constructed, so each call
     * to addCallback starts a fresh fifteen-minute window.
     */
    public class CallbackTimeoutTask implements Delayed {
        private final CpeAction.ProviderCompletionCallback callback;
        private final long triggerTime;
        private static final long TIMEOUT_IN_MILLIS = TimeUnit.MINUTES.toMillis(15);

        public CallbackTimeoutTask(CpeAction.ProviderCompletionCallback callback) {
            this.callback = callback;
            this.triggerTime = System.currentTimeMillis() + TIMEOUT_IN_MILLIS;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            // Time left until the deadline, for example 900 when asked in seconds right after
            // creation; it becomes zero or negative once the deadline passes, which is when
            // DelayQueue releases the task.
            long remainingDelay = triggerTime - System.currentTimeMillis();
            return unit.convert(remainingDelay, TimeUnit.MILLISECONDS);
        }

        @Override
        public int compareTo(Delayed o) {
            // Orders tasks by deadline so the queue head is always the one expiring soonest.
            CallbackTimeoutTask t = (CallbackTimeoutTask) o;
            return Long.compare(this.triggerTime, t.triggerTime);
        }
    }

    private final DelayQueue<CallbackTimeoutTask> taskQueue = new DelayQueue<>();
    /**
     * Maps each callback object to its pending task so that removeCallback can find the exact task
     * instance to pull from the queue.
     */
    private final ConcurrentHashMap<CpeAction.ProviderCompletionCallback, CallbackTimeoutTask> CallbackTaskMap = new ConcurrentHashMap<>();

    /**
     * Volatile because it is written by start and stop but read by callers of addCallback and by
     * the worker thread.
     */
    private volatile boolean polling = false;
    private ExecutorService executorCallbackTimout = null;

    private static final CallbackTimeoutHandler INSTANCE = new CallbackTimeoutHandler();

    public static CallbackTimeoutHandler getInstance() {
        return INSTANCE;
    }

    public void start() {
        // Only builds a new executor when none exists or the previous one was shut down, so
        // repeated start calls do not launch a second worker.
        if (executorCallbackTimout == null || executorCallbackTimout.isShutdown()) {
            logger.debug("Creating CallbackTimeoutHandler executor service");
            executorCallbackTimout = Executors.newSingleThreadExecutor();
            polling = true;
            executorCallbackTimout.submit(this::checkCallbackTimeout);
        }
    }

    public void stop() {
        logger.debug("Shutting down CallbackTimeoutHandler executor service");
        polling = false;
        executorCallbackTimout.shutdownNow();
    }

    public void addCallback(CpeAction.ProviderCompletionCallback callback) {

        // Callbacks added while polling is off are only logged and never get a timeout task.
        if (polling) {
            CallbackTimeoutTask task = new CallbackTimeoutTask(callback);
            // If the same callback is added twice, the map keeps only the newer task while both
            // stay queued.
            CallbackTaskMap.put(callback, task);
            taskQueue.put(task);
            logger.debug("Added callback to taskQueue for action {}", callback.getActionName());
        } else {
            logger.error("Unable to add callback to taskQueue for action {} because polling is disabled", callback.getActionName());
        }
    }

    public void removeCallback(CpeAction.ProviderCompletionCallback callback) {
        // Removing from the map first means the worker, which also clears the map entry on expiry,
        // and this method cannot both act on the same entry.
        CallbackTimeoutTask callbackTimeoutTask = CallbackTaskMap.remove(callback);
        if (callbackTimeoutTask != null) {
            boolean remove = taskQueue.remove(callbackTimeoutTask);
            if (!remove) {
                logger.error("Not found callback entry in taskQueue for action {}", callback.getActionName());
            }
        } else {
            logger.error("Not found callback entry in CallbackTaskMap for action {}", callback.getActionName());
        }
    }

    private void checkCallbackTimeout() {
        logger.debug("Starting worker thread for CallbackTimeoutHandler.");
        while (polling) {
            try {
                CallbackTimeoutTask task = taskQueue.take(); // blocks until timeout
                // The map entry is cleared before onFailure runs, so a later removeCallback for
                // this callback only logs that no entry was found.
                CallbackTaskMap.remove(task.callback);
                String timeOutErrMsg = "Timeout occurred while waiting for provider completion callback for action " + task.callback.getActionName();
                logger.error(timeOutErrMsg);
                task.callback.onFailure(ProviderTaskStatus.CallbackTimedOut, new CPException(timeOutErrMsg));
            } catch (InterruptedException e) {
                logger.debug("Interrupted while polling callback timeout queue.");
                // Restores the interrupt flag and ends the loop.
                Thread.currentThread().interrupt();
                break;
            } catch (RuntimeException e) {
                logger.error("Callback timeout handling failed: {}", e.toString());
            }
        }
        logger.debug("Exiting worker thread for CallbackTimeoutHandler.");
    }
}
