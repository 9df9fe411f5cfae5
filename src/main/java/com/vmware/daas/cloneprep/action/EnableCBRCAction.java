package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPCbrcWarningException;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;

/**
 * Enables CBRC on a previously created VM
 *
 */
public class EnableCBRCAction extends LargeSharesVcAction {
   
   /** The Logger *. */
   private static final CPLogger logger = new CPLogger(EnableCBRCAction.class);
   /**
    * Set only by the callback, when a not-found or invalid-state warning is accepted as success.
    * Callers read it through isReplicaMONF after completion.
    */
   private boolean replicaMONF = false;
   private boolean failReplicaOnCbrcMonf = false;

   private static final int typicalWaitTime = 600; 

    /**
     * The Class ExecuteParam.
     */
    public static class ExecuteParam implements ActionInParam {
       private final String vmMoId;
       private final boolean recompute;
       
        /**
         * Constructor of ExecuteParam.
         * 
         * @param vmMoId
         *           the MoId of the target VM
         * @param recompute
         *           whether the CBRC digest should be recomputed
         */
        public ExecuteParam(String vmMoId, boolean recompute) {
           Assert.notNull(vmMoId, "NULL vm passed.");
           this.vmMoId = vmMoId;
           this.recompute = recompute;
        }
        
        /**
        * 
        * @return the MoId of the target VM
        */
        public String getVmMoId() {
           return vmMoId;
        }

        /**
        * 
        * @return whether the CBRC digest should be recomputed
        */
        public boolean getRecompute() {
           return recompute;
        }
    }
   
   
    /**
     * The Class EnableCBRCCallback.
     */
    public class EnableCBRCCallback extends VcCompletionCallback {

       /**
        * @see VcCompletionCallback
        * 
        * @param vmCreateAction
        *           the action this callback belongs to
        */
       protected EnableCBRCCallback(VcAction vmCreateAction) {
          super(vmCreateAction);
       }

        /**
         * {@inheritDoc}
         */
        @Override
        public void invoke(VcTaskStatus status, Object result) {
           // Only results that are CBRC warnings are rewritten. Every other status and result
           // reaches the base callback unchanged.
           try {
              if (result instanceof CPCbrcWarningException) {
                 CPCbrcWarningException cbrcException = (CPCbrcWarningException)result;
                 // A CBRC warning is turned into success in two cases: the VM was not found and
                 // this action was not built to fail on that, or the VM is in an invalid state.
                 // Any other CBRC warning is reported as an error carrying the warning.
                 if ( (cbrcException.isMoNotFound() && !EnableCBRCAction.this.failReplicaOnCbrcMonf) || cbrcException.isInvalidState()) {
                    EnableCBRCAction.this.replicaMONF = true;
                    status = VcTaskStatus.Success;
                    result = null;
                 } else {
                    status = VcTaskStatus.Error;
                    result = cbrcException;
                 }
              }
           } catch (Exception e) {
              logger.warn("Exception encountered during callback handling", e);
           } finally {
              // In finally, so the base callback always gets a status, even if the handling above
              // throws. It then gets the status and result as reassigned up to that point.
              super.invoke(status, result);
           }
        }

    }
    
    /**
     * 
     * @return true if replica VM not found; false otherwise.
     */
    public boolean isReplicaMONF() {
       return this.replicaMONF;
    }

    /**
     * Instantiates a new EnableCBRCAction.
     * 
     * @param parentTask
     *           the task that creates this action
     * @param vcConnection
     *           VcConnection
     * @param rpMoid
     *           the MoId of the resource pool
     * @param failReplicaOnCbrcMonf
     *           whether a missing replica VM fails the action
     */
    public EnableCBRCAction(Task parentTask, IVcConnection vcConnection, String rpMoid, boolean failReplicaOnCbrcMonf) {
       super(parentTask, vcConnection, rpMoid);
       Assert.notNull(vcConnection, "vcConnection is null.");
       // Replaces the default callback so VC completions pass through the CBRC warning handling
       // above.
       vcCallback = new EnableCBRCCallback(this);
       if (logger.isDebugEnabled()) {
          logger.debug("Creating a new EnableCBRCAction for Task "+parentTask);
       }
       this.failReplicaOnCbrcMonf = failReplicaOnCbrcMonf;
       // Progress counts one share per elapsed second, so about 500 seconds can be shown
       // incrementally.
       mSharesNum = 500;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute(ActionInParam actionParams) throws CPException {
       Assert.notNull(actionParams, "Null input parameter passed.");

       Assert.that(actionParams instanceof ExecuteParam, "ActionInParam is of the wrong type: " +
             actionParams.getClass().getName());
       
       ExecuteParam inParam = (ExecuteParam) actionParams;
       String vmMoId = inParam.getVmMoId();
       boolean recompute = inParam.getRecompute();
       Assert.notNull(vmMoId, "vmMoId is null");
       // Marked just before the VC request, so incremental progress is timed from the request
       // itself.
       markExecutionStartTime();
       vcConnection.enableCbrcOnVm(vmMoId, recompute, vcCallback);
    }
    
}
