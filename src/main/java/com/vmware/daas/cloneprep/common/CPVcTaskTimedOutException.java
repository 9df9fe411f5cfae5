/*
 * Signals that a VC task, identified by its managed-object reference string, did not finish within
 * a given time span, recording that reference and the timeout in minutes.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.service.Fault;

public class CPVcTaskTimedOutException extends CPVcException {

   static private final long serialVersionUID = -8078992010313524575L;

   private String taskMoRef;

   private int timeoutInMinutes;

   public CPVcTaskTimedOutException(final String taskMoRef,
                                    final TimeSpan timeout,
                                    final String serviceUrl,
                                    final String userName) {
      super("Task " + taskMoRef + " timed out." , serviceUrl, userName);
      this.taskMoRef = taskMoRef;
      // The timeout is kept as the int from getMinutes, and the setters below let both fields
      // change after construction, unlike the final fields of the subsystem exception.
      this.timeoutInMinutes = timeout.getMinutes();
   }

   public String getTaskMoRef() {
      return taskMoRef;
   }

   public void setTaskMoRef(final String value) {
      this.taskMoRef = value;
   }

   public int getTimeoutInMinutes() {
      return timeoutInMinutes;
   }

   public void setTimeoutInMinutes(final int value) {
      this.timeoutInMinutes = value;
   }

   @Override
   public Fault.FaultType getFaultType() {
      // A timeout is classed as retryable, whereas the subsystem and virtual-disk exceptions
      // report fatal by default.
      return Fault.FaultType.VC_FAULT_RETRYABLE;
   }
}
