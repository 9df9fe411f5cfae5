/*
 * Enumerates the power operations a clone power task can request.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

@VmodlDataClass
public enum ClonePowerOperationType {
    POWERON,

    POWEROFF,

    SHUTDOWN,

    REBOOT,

    RESET

}
