/*
 * Destroys a VM or folder through VC and keeps the connection's cache in step. execute records the
 * MoId and type. For a VM, unless told to skip, it also reads the network list from the cache
 * before the destroy starts, because the cache entry is removed afterwards. The callback removes
 * the entity from the cache on success, or on an error saying the object was not found, which it
 * reports as success; a VM's recorded networks then have their ports unreserved. handleVcResult
 * marks errors for retry and keeps the outcome for getVcResult.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPNetwork;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;

/**
 * This class invokes vc task to destroy the entity.
*/
public class DestroyEntityAction extends VcAction {
   private static final CPLogger logger = new CPLogger(DestroyEntityAction.class);

   private String moId;
   private MoType type;
   /**
    * Null when unreserving is skipped, when the VM is not in the cache, or when the entity is a
    * folder; in each case removeFromCache unreserves nothing.
    */
   private String[] networks;
   private boolean skipUnreserveNetworks = false;
   /**
    * Stays false until handleVcResult runs.
    */
   private boolean isVcResultSuccess;

   public static class ExecuteParam implements ActionInParam {
      private String moId;
      private MoType type;

      public ExecuteParam(String moId, MoType type){
         Assert.notNull (moId, "moId should not be null!");
         this.moId = moId;
         this.type = type;
      }

      public String getMoId() {
         return moId;
      }

      public MoType getType() {
         return type;
      }
   }

   public DestroyEntityAction(Task parentTask, IVcConnection vcConnection, String rpMoid) {
      super(parentTask, vcConnection, rpMoid);
      this.vcCallback = new DetroyEntityCallback(this);
      this.mSharesNum = 10;
      if (logger.isDebugEnabled()) {
          logger.debug("Creating a new DestroyEntityAction for Task " + parentTask);
      }
   }

   public DestroyEntityAction(Task parentTask, IVcConnection vcConnection, String rpMoid, boolean skipUnreserveNetworks) {
      this(parentTask, vcConnection, rpMoid);
      this.skipUnreserveNetworks = skipUnreserveNetworks;
   }

   public class DetroyEntityCallback extends VcCompletionCallback {
      private DetroyEntityCallback(VcAction action) {
         super(action);
      }

      @Override
      public void invoke(VcTaskStatus status, Object result) {
         // Set once super.invoke has already been called with Success, so the finally block does
         // not report the task a second time.
         boolean skip = false;
         try {
            // Errors other than MoNotFound, and statuses other than Error or Success, leave the
            // cache untouched and are passed on unchanged in the finally block.
            if (status == VcTaskStatus.Error) {
               if (result instanceof CPVcSubsystemException) {
                  CPVcSubsystemException ex = (CPVcSubsystemException)result;
                  // A missing object is treated as already gone. For example, destroying a VM that
                  // was deleted elsewhere yields an Error whose exception reports MoNotFound, and
                  // the action still completes as Success with the cache cleaned. If
                  // removeFromCache throws first, skip stays false and the original Error is
                  // reported instead.
                  if (ex.isMoNotFound()) {
                     logger.warn("Managed Object: " + moId + " not found.  Consider deleted");
                     removeFromCache();
                     //Since we will not execute parent invoke call, we need to call the VC action count down here.
                     skip = true;
                     super.invoke(VcTaskStatus.Success, null);
                  }
               }

            } else if (status == VcTaskStatus.Success) {
               removeFromCache();
            }

         } catch (Exception ex) {
            logger.warn("Exception encountered during callback handling", ex);
         } finally {
            if(!skip) {
               super.invoke(status, result);
            }
         }
      }

      private void removeFromCache() {
         if (type == MoType.VIRTUAL_MACHINE) {
            vcConnection.removeVMFromCache(moId);
            if (networks != null) {
               unreserveNetworks(networks);
            }
         } else if (type == MoType.FOLDER) {
            vcConnection.removeFolderFromCache(moId);
         }
      }

      /**
       * Each network is handled on its own: a failed lookup or unreserve is logged, and the loop
       * moves on to the next network.
       */
      private void unreserveNetworks(String[] networkIds) {
         if (networkIds == null || networkIds.length == 0) {
            return;
         }

         for (String networkId : networkIds) {
            try {
               CPNetwork network = vcConnection.getNetworkByMoid(networkId);
               vcConnection.unreservePortOnCache(network);
            } catch (CPVcSubsystemException | CPVcException e) {
               logger.error("Unable to unreserve port for VM: " +  moId + " from network " + networkId, e);
            }
         }
      }
   }

   public void execute(ActionInParam actionParams)
           throws CPException {
      Assert.notNull(actionParams, "ActionInParam is null");
      Assert.that(actionParams instanceof ExecuteParam, "ActionInParam is of the wrong type: " +
            actionParams.getClass().getName());
      ExecuteParam param = (ExecuteParam)actionParams;
      this.moId = param.getMoId();
      Assert.notNull(this.moId, "MoId to be destroyed is null");
      this.type = param.getType();
      Assert.notNull(type, "MOR type to be destroyed is null");

      // The networks are captured now, while the VM is still cached, because the callback removes
      // the VM from the cache before unreserving its ports.
      if ((this.type == MoType.VIRTUAL_MACHINE) && (!skipUnreserveNetworks)) {
         CPVirtualMachine vm = vcConnection.getVirtualMachineByMoid(moId);
         if (vm != null) {
            networks = vm.getNetworks();
         }
      }

      if (logger.isDebugEnabled()) {
         logger.debug("About to destroy managed object: " + this.moId);
      }
      vcConnection.destroyEntity(this.moId, this.vcCallback);
   }

   public boolean getVcResult(){
      return this.isVcResultSuccess;
   }

   @Override
   protected void handleVcResult(VcTaskStatus status, Object result, RetryOperation retryOperation) {
      Assert.notNull(retryOperation, "RetryOperation param is null");
      // Any Error status sets retry and records failure; Success and every other status clear
      // retry and count as success in getVcResult.
      if (status == VcTaskStatus.Error) {
         logger.info("Destroy Entity: " + this.moId + " failed.  Retrying.");
         retryOperation.retry = true; // mark it for retry
         this.isVcResultSuccess = false;
      } else {
         this.isVcResultSuccess = true;
         retryOperation.retry = false;
      }
   }
}
