package com.vmware.daas.cloneprep.common.callbacks;

/**
 * A marker interface that indicates that the interface extending this will
 * be used as the input callback argument to an Action.
 */
public interface ActionInParam {

}
