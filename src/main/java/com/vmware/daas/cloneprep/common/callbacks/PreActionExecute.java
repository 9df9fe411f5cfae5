package com.vmware.daas.cloneprep.common.callbacks;

import com.vmware.daas.cloneprep.common.CPException;

/**
 * Pre action execute callback to be invoked prior to action done
 * execution
 * 
 */
public interface PreActionExecute extends ActionInParam {

    /**
     * Invoke the callback
     * 
     * @throws CPException
     */
    ActionInParam invoke() throws CPException;
}
