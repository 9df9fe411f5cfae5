/*
 * Scans every IVcConnection, each of its datacenters, and the parent VMs there that belong to this
 * service instance, asking remediationFor whether each must be relocated or powered on. Each VM
 * that needs action gets its own internal request running a RecoverParentTemplateTask, which goes
 * to the background-job machinery through submitRequest. Wakeup intervals come from configuration,
 * while the timeout of each request is a fixed constant.
 */
package com.vmware.daas.cloneprep.internalvm;

import com.vmware.daas.cloneprep.backgroundjob.BackgroundJob;
import com.vmware.daas.cloneprep.cache.CPDatacenter;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.ClonePrepContext;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.request.RequestManager;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcConnectionFactory;
import com.vmware.daas.cloneprep.workflowengine.RecoverParentTemplateTask;
import com.vmware.daas.cloneprep.workflowengine.RecoverParentTemplateTask.RemediationAction;

import org.apache.commons.lang3.StringUtils;

/**
 * Background job that brings parent VMs back to service: a parent that left the host it was
 * made for is moved back, one that is powered off is powered on again.
 */
public class ParentVmRecoverer extends BackgroundJob {
   private static final CPLogger logger = new CPLogger(ParentVmRecoverer.class);

   /**
    * Used as the timeout of each submitted recovery request, in minutes.
    */
   private static final int ESTIMATED_RECOVER_TIME_PER_VM_IN_MINUTES = 5;

   /**
    * Set when the run follows hosts coming back, rather than the schedule.
    */
   private final boolean onHostChange;

   public ParentVmRecoverer() {
      this(false);
   }

   public ParentVmRecoverer(final boolean onHostChange) {
      this.onHostChange = onHostChange;
   }

   @Override
   protected void execute() throws Throwable {
      logger.info("Recovering parent vms{}", onHostChange ? " after a host change" : "");
      // The instance's own UUID limits the match to parent VMs created by this service instance.
      String clientUuid = ClonePrepContext.get().getClonePrepUuid();
      for (IVcConnection vcConnection : VcConnectionFactory.getAllVcConnections()) {
         for (CPDatacenter dc : vcConnection.getAllDatacenters()) {
            for (CPVirtualMachine parent : vcConnection.getMatchingInternalVirtualMachines(
                  dc.getMoid(), InternalVmType.PARENT, clientUuid)) {
               // A null action means the VM is on its origin host and running, so no request is
               // made for it.
               RemediationAction action = remediationFor(vcConnection, parent);
               if (action != null) {
                  Request request = RequestManager.getInstance().createNewInternalRequest(getClass().getSimpleName());
                  submitRequest(request, new RecoverParentTemplateTask(request, vcConnection, parent, action),
                        String.format("%s %s of parent vm %s", getClass().getSimpleName(), action, parent.getMoid()));
               }
            }
         }
      }
   }

   private static RemediationAction remediationFor(final IVcConnection vcConnection, final CPVirtualMachine parent)
         throws CPException {
      // Relocation comes before power-on: a parent that has moved and is also off is relocated in
      // this run, and only a later run can find it still off and power it on. A null origination
      // host skips the host check. A null current host with a known origin counts as moved, since
      // StringUtils.equals treats null and a non-null string as different.
      if (parent.getOriginationHost() != null && !StringUtils.equals(parent.getOriginationHost(), parent.getHost())) {
         return RemediationAction.RELOCATE;
      }
      // A CPException from this check propagates out of execute, so parents not yet visited get no
      // request in this run.
      if (vcConnection.isVmPoweredOff(parent.getMoid())) {
         return RemediationAction.POWERON;
      }
      return null;
   }

   @Override
   protected TimeSpan getInitialWakeupInterval() {
      return (TimeSpan) ConfigManager.getProperty(NamedConfigKey.PARENT_RECOVER_INITIAL_WAKEUP_INTERVAL);
   }

   @Override
   protected TimeSpan getWakeupInterval() {
      return (TimeSpan) ConfigManager.getProperty(NamedConfigKey.PARENT_RECOVER_WAKEUP_INTERVAL);
   }

   @Override
   protected TimeSpan getRequestTimeout() {
      return TimeSpan.fromMinutes(ESTIMATED_RECOVER_TIME_PER_VM_IN_MINUTES);
   }
}
