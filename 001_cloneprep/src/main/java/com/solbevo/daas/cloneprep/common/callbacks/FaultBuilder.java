package com.solbevo.daas.cloneprep.common.callbacks;

import com.solbevo.daas.cloneprep.common.CPException;

/**
 * Builds the CPException to throw for a caught cause.
 */
public interface FaultBuilder {

    public CPException invoke(Exception cause);
}
