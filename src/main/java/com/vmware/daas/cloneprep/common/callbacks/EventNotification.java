package com.vmware.daas.cloneprep.common.callbacks;

import com.vmware.daas.cloneprep.common.CPLogger;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A list of callback to invoke on an event
 */
public class EventNotification {

    private static final CPLogger mLog = new CPLogger(EventNotification.class);
    /**
     * A concurrent queue lets callbacks be added from other threads while onEvent drains it.
     */
    private ConcurrentLinkedQueue<CallbackWithParam> callbacks = new ConcurrentLinkedQueue<>();

    /**
     * Add a notification request
     */
    public void addNotification(CallbackWithParam cb) {
        callbacks.add(cb);
    }

    /**
     * Invoked when the associated event occurs; drains and invokes all
     * registered callbacks.
     */
    public void onEvent() {
        CallbackWithParam cb;
        // Polling removes each callback as it runs, so every registration fires at most once;
        // callbacks added during the drain run in the same pass.
        while((cb = callbacks.poll()) != null) {
            try {
                cb.invoke();
            } catch (Exception e) {
                mLog.error("Call back failed", e);
            }
        }
    }
}
