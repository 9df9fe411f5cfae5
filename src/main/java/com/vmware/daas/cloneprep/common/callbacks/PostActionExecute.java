package com.vmware.daas.cloneprep.common.callbacks;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.workflowengine.Action;

/**
 * Post Action execute callback to be invoked after action execution is done
 * 
 */
public interface PostActionExecute extends ActionInParam {

    /**
     * Invoke the callback
     * 
     * @param nextAction
     *            action instance
     * @throws CPException
     */
    void invoke(Action nextAction) throws CPException;
}
