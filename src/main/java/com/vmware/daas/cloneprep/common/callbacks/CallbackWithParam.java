/*
 * Holds a parameter, set at construction, for subclasses to use when invoke runs; invoke may throw
 * CPException.
 */
package com.vmware.daas.cloneprep.common.callbacks;

import com.vmware.daas.cloneprep.common.CPException;

/**
 * Callback with parameter
 * 
 */
public abstract class CallbackWithParam<T> {

    protected T callbackParam;

    public CallbackWithParam(T param) {
        callbackParam = param;
    }

    public abstract void invoke() throws CPException;

}
