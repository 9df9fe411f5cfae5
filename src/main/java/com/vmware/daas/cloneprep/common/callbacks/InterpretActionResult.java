package com.vmware.daas.cloneprep.common.callbacks;

import com.vmware.daas.cloneprep.dataobject.TaskStateDo;

/**
 * Interprets the action result of the current action in order for Action Executor
 * to determine action's success or failure.
 * 
 */
public interface InterpretActionResult {

    /**
     * Interprets action result by invoking the callback
     * 
     * @return CompletionResult
     */
    TaskStateDo.CompletionResult invoke();
}
