/*
 * Looks up an internal template VM and a view of existing linked VMs through the vCenter
 * connection, as described by the lookup spec, and keeps both for callers to read through the
 * getters. execute runs both lookups in one attempt and makes up to three attempts. A CPException
 * in an attempt restarts both lookups. The outcome goes to the inherited vcCallback: success after
 * the first clean attempt, or an error only after the third failure.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupSpec;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;

/**
 * Performs operations needed to locate internal Vm resources as specified in the lookup spec.
 * Its results can be accessed after execute() is completed.
 * 
 */
public class LookupInternalVmsAction extends VcAction {
   /** The Logger *. */
   private static final CPLogger logger = new CPLogger(LookupInternalVmsAction.class);

   private final InternalVmLookupSpec lookupSpec;
   /**
    * Both results stay null until execute assigns them. If the template lookup succeeds but the
    * link lookup throws, the template field can hold a value while the view does not.
    */
   private CPVirtualMachine existingInternalTemplate;
   private InternalVmViewGenerator.ExistingInternalVmView existingView;
   
   /**
    * Used only by the link lookup, not the template lookup.
    */
   private final InternalVmViewGenerator.PRIME_BEHAVIOR primeBehavior;

   /**
    * Instantiates a new LookupInternalVmsAction.
    * 
    * @param parentTask
    *           the parent task
    * @param vcConnection
    *           VcConnection
    */
   public LookupInternalVmsAction(Task parentTask, IVcConnection vcConnection,
         InternalVmLookupSpec lookupSpec, String rpMoid, InternalVmViewGenerator.PRIME_BEHAVIOR primeBehavior) {
      super(parentTask, vcConnection, rpMoid);
      Assert.notNull(lookupSpec, "InternalVmLookupSpec is null");
      this.lookupSpec = lookupSpec;
      this.mSharesNum = 1;
      this.primeBehavior = primeBehavior;
      if (logger.isDebugEnabled()) {
         logger.debug("Creating a new InternalVmsLookupAction for Task "+parentTask);
      }
   }

   public InternalVmViewGenerator.ExistingInternalVmView getExistingInternalVmView() {
      return existingView;
   }
   
   public CPVirtualMachine getExistingInternalTemplate() {
      return existingInternalTemplate;
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      int retryMax = 3;
      // The post-increment in the condition makes i equal 1, 2 and 3 inside the body, so the third
      // attempt is the one where i equals retryMax.
      for (int i = 0; i++ < retryMax;) {
         try {
            existingInternalTemplate = InternalVmViewGenerator.lookupInternalTemplate(vcConnection, lookupSpec);
            existingView = InternalVmViewGenerator.lookupExistingLinks(vcConnection, lookupSpec, primeBehavior);

            if(logger.isTraceEnabled()) {
               logger.trace("existingInternalTemplate: \n" + existingInternalTemplate);
               logger.trace("existingView: \n" + existingView);
            }
            // Returning here stops further attempts once a lookup succeeds.
            vcCallback.invoke(VcTaskStatus.Success, null);
            return;
         } catch (CPException e) {
            logger.error("Failed to look up internal VMs", e);
            // Earlier failures are only logged, and the next attempt starts at once with no delay.
            if (i == retryMax) {
               vcCallback.invoke(VcTaskStatus.Error, e);
            } else {
               logger.info("Retrying internal Vm lookup");
            }
         }
      }
   }

}
