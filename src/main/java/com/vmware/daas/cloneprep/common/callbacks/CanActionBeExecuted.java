package com.vmware.daas.cloneprep.common.callbacks;

/**
 * This interface exposes the functionality to determine if an action can be
 * overriden, or more precisely if it can be run
 */
public interface CanActionBeExecuted {

    /**
     * Can action be run
     * 
     * @return true if action can be run, false otherwise
     */
    boolean invoke();
}
