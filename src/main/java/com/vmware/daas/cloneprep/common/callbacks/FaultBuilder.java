/*
 * Builds a CPException from the exception passed to invoke.
 */
package com.vmware.daas.cloneprep.common.callbacks;

import com.vmware.daas.cloneprep.common.CPException;

public interface FaultBuilder {

    public CPException invoke(Exception cause);
}
