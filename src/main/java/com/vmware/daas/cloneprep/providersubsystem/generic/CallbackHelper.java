/*
 * Routes asynchronous provider responses to the completion callbacks registered for their
 * operation ids. setProviderCallback stores a callback under its operation id and registers it
 * with CallbackTimeoutHandler. When a response arrives, handleResponse converts the BulkOutcome
 * into a ProviderTaskResult and then takes the callback out of the map. It also removes the
 * callback from the timeout handler and invokes it. Each registration is delivered at most once,
 * because the lookup removes it.
 */
package com.vmware.daas.cloneprep.providersubsystem.generic;

import com.vmware.daas.cloneprep.action.cpe.CpeAction.ProviderCompletionCallback;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.providersubsystem.CallbackTimeoutHandler;
import com.vmware.daas.cloneprep.providersubsystem.ProviderTaskResult;
import com.vmware.daas.cloneprep.providersubsystem.ProviderTaskStatus;
import com.vmware.vdi.provider.api.model.response.BulkOutcome;
import com.vmware.vdi.provider.api.model.response.ItemOutcome;
import com.vmware.vdi.provider.api.model.response.OperationHandle;
import com.vmware.vdi.provider.api.model.response.OperationOutcome;
import com.vmware.vdi.provider.api.model.response.OperationStatus;

import java.util.concurrent.ConcurrentHashMap;

public class CallbackHelper {
    private static final CPLogger log = new CPLogger(CallbackHelper.class);

    /**
     * ConcurrentHashMap lets registrations and response handling run on different threads without
     * extra locking.
     */
    private final ConcurrentHashMap<String, ProviderCompletionCallback> providerCallbackMap =
            new ConcurrentHashMap<>();

    public <T extends OperationOutcome> void setProviderCallback(final OperationHandle<T> handle,
                                                                 final ProviderCompletionCallback callback) {
        if (handle == null) {
            log.error("setProviderCallback failed. OperationHandle is null.");
            return;
        }

        // With no callback, nothing is registered, and handleResponse later only logs the result.
        if (callback == null) {
            log.debug("Callback not requested for OperationId: {}", handle.getOperationId());
            return;
        }

        providerCallbackMap.put(handle.getOperationId(), callback);
        // Register callback with timeout manager
        CallbackTimeoutHandler.getInstance().addCallback(callback);
    }

    /**
     * If the id is missing, this waits one second before looking again. That gives a registration
     * racing the response time to land.
     */
    public ProviderCompletionCallback getProviderCallback(final String operationId) {
        if (!providerCallbackMap.containsKey(operationId)) {
            log.debug("ProviderCallback not found for operationId: {}", operationId);
            try {
                Thread.sleep(1000);
            } catch (final InterruptedException e) {
                log.warn("getProviderCallback interrupted: {}", operationId, e);
            }
        }

        // remove is atomic, so if two responses for one id race, only one of them receives the
        // callback.
        final var providerCallback = providerCallbackMap.remove(operationId);
        if (providerCallback == null) {
            log.debug("ProviderCallback not registered for operationId: {}", operationId);
        } else {
            // Unregister callback from timeout manager
            CallbackTimeoutHandler.getInstance().removeCallback(providerCallback);
        }

        return providerCallback;
    }

    public void handleResponse(final String operationId, final BulkOutcome<?> response, final Throwable ex) {
        // The result is built before the callback lookup, so it is logged even when no callback
        // exists.
        final var result = getProviderTaskResult(response, ex);
        final var providerCompletionCallback = getProviderCallback(operationId);
        if (providerCompletionCallback != null) {
            providerCompletionCallback.invoke(result);
        } else {
            log.debug("OperationId:{}, status:{}, data:{}, message:{}", operationId, result.status, result.data,
                    result.message);
        }
    }
    
    /**
     * When a response is present, ex is ignored and the message comes from the response's own
     * exception. When there is no response, the status is Error and the message comes from ex, if
     * any.
     */
    private ProviderTaskResult getProviderTaskResult(final BulkOutcome<?> response, final Throwable ex) {
        ProviderTaskResult taskResult = new ProviderTaskResult();
        if (response != null) {
            taskResult.status =getProviderTaskStatus(response.getStatus());
            if (response.getItems() != null && !response.getItems().isEmpty()) {
                // A single item's result is stored directly, while several are collected into a
                // list. For example, three items give a List of three results. Null or empty items
                // leave data null.
                if (response.getItems().size() == 1) {
                    taskResult.data = response.getItems().get(0).getResult();
                } else {
                    taskResult.data = response.getItems().stream().map(ItemOutcome::getResult).toList();
                }
            }
            if (response.getException() != null) {
                taskResult.message = response.getException().getMessage();
            }
        } else {
            taskResult.status = ProviderTaskStatus.Error;
            if (ex != null) {
                taskResult.message = ex.getMessage();
            }
        }
        return taskResult;
    }

    private ProviderTaskStatus getProviderTaskStatus(final OperationStatus status) {
        ProviderTaskStatus taskStatus;
        switch (status) {
            case RUNNING:
                taskStatus = ProviderTaskStatus.InProgress;
                break;
            case SUCCEEDED:
                taskStatus = ProviderTaskStatus.Success;
                break;
            case TIMEOUT:
                taskStatus = ProviderTaskStatus.TimedOut;
                break;
            // Any OperationStatus other than RUNNING, SUCCEEDED and TIMEOUT maps to Error.
            default:
                taskStatus = ProviderTaskStatus.Error;
                break;
        }
        return taskStatus;
    }
}
