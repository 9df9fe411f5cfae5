/*
 * Enumerates the power operations that can be applied to a set of clones.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

@VmodlDataClass
public enum ClonePowerOperationType {
   POWERON, POWEROFF, SHUTDOWN, REBOOT, RESET;
}
