package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.cache.CPNetwork;
import com.solbevo.daas.cloneprep.cache.CPVirtualMachine;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.CPVcException;
import com.solbevo.daas.cloneprep.common.CPVcSubsystemException;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.MoType;
import com.solbevo.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.solbevo.daas.cloneprep.workflowengine.Task;

/**
 * Action that destroys a VM or folder in vCenter and removes it from the connection cache,
 * returning a destroyed VM's reserved network ports.
 */
public class DestroyEntityAction extends VcAction {
   /**
    * Destroy Vm or Folder Callback.
    */
   public class DetroyEntityCallback extends VcCompletionCallback {
      private DetroyEntityCallback(VcAction action) {
         super(action);
      }

      @Override
      public void invoke(VcTaskStatus status,Object result) {
         // True once the base callback has already been given a substituted status, so finally
         // must not invoke it a second time.
         boolean skip = false;
         try {
            if (status == VcTaskStatus.Error) {
               if (result instanceof CPVcSubsystemException) {
                  CPVcSubsystemException vcse = (CPVcSubsystemException)result;
                  // A missing object counts as already destroyed: the cache is cleaned up and
                  // success is reported in place of the error.
                  if (vcse.isMoNotFound()) {
                     logger.warn("Managed Object: " + moId
                           + " not found.  Consider deleted");
                     // If this throws, skip stays false and finally reports the original error
                     // instead of success.
                     removeFromCache();
                     // Set before success is reported so that, if that call throws, finally does
                     // not report again.
                     skip = true;
                     // Report success to complete the workflow.
                     super.invoke(VcTaskStatus.Success, null);
                  }
               }
            } else if (status == VcTaskStatus.Success) {
               removeFromCache();
            }
         } catch(Exception e) {
            logger.warn("Exception encountered during callback handling", e);
         } finally {
            if (!skip) {
               // Cache cleanup failures are logged above and never change the status passed on
               // here.
               super.invoke(status, result);
            }
         }
      }

      /**
       * Removes the destroyed entity from the connection cache. For a
       * destroyed VM, the network ports reserved for it are also returned
       * to the cache.
       */
      private void removeFromCache() {
         if (type == MoType.VIRTUAL_MACHINE) {
            vcConnection.removeVMFromCache(moId);
            // unreserve network virtual port if the VM is destroyed.
            if (networks != null){
               // networks stays null when skipUnreserveNetworks is set or the VM was not in the
               // cache at execute time, so no ports are returned.
               this.unreserveNetworks(networks);
            }
         } else if (type  == MoType.FOLDER) {
            vcConnection.removeFolderFromCache(moId);
         }
      }
      /**
       * This method return the reserved port to Vc cache, thus prevent a
       * leak.
       *
       * @param networkIds
       */
      private void unreserveNetworks(String[] networkIds) {
         if (networkIds == null || networkIds.length == 0) {
            return;
         }
         // return reserved network port to VC cache one by one.
         for (String networkId : networkIds) {
            // Each network is handled on its own; a failure on one still lets the rest be
            // unreserved.
            try {
               CPNetwork network = vcConnection.getNetworkByMoid(networkId);
               vcConnection.unreservePortOnCache(network);
            } catch (CPVcSubsystemException | CPVcException e) {
               // just capture the exception and go on with the next network.
               logger.error("Unable to unreserve port for VM: " + moId
                     + " from network " + networkId, e);
            }
         }
      }
   }

   public static class ExecuteParam implements ActionInParam {
      private String moId;
      private MoType type;

      public ExecuteParam(String id,MoType type) {
         // type is not checked here; execute rejects a null type.
         Assert.notNull(id, "moId should not be null!");
         moId = id;
         this.type = type;
      }

      public String getMoId() {
         return moId;
      }

      public MoType getType() {
         return type;
      }
   }

   // private data members
   private static final CPLogger logger = new CPLogger(DestroyEntityAction.class);
   private String                   moId;
   private MoType                   type;
   /**
    * Network array that the VM is attached to.  This will help in
    * un-reserving network port to the cache.
    */
   private String[] networks;
   /**
    * When this is true, we will just destroy VM and don't
    * unreserve its ports on the cache.
    */
   private boolean skipUnreserveNetworks = false;

   public DestroyEntityAction(Task parentTask, IVcConnection vcConnection,
         String rpMoid) {
      super(parentTask, vcConnection, rpMoid);
      vcCallback = new DetroyEntityCallback(this);
      mSharesNum = 10;

      if (logger.isDebugEnabled()) {
         logger.debug("Creating a new DestroyEntityAction for Task " + parentTask);
      }
   }

   public DestroyEntityAction(Task parentTask, IVcConnection vcConnection,
         String rpMoid, boolean skipUnreserveNetworks) {
      this(parentTask, vcConnection, rpMoid);
      // The chained constructor has already installed the callback, so only the flag is set here.
      this.skipUnreserveNetworks = skipUnreserveNetworks;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "ActionInParam is null");
      Assert.that(actionParams instanceof ExecuteParam,
            "ActionInParam is of the wrong type: "
                  + actionParams.getClass().getName());

      ExecuteParam param = (ExecuteParam)actionParams;

      moId = param.getMoId();
      Assert.notNull(moId, "MoId to be destroyed is null");
      type = param.getType();
      Assert.notNull(type, "MOR type to be destroyed is null");
      // Networks are read before the destroy call because the callback later removes the VM from
      // the cache.
      if (type == MoType.VIRTUAL_MACHINE && !skipUnreserveNetworks) {
         CPVirtualMachine vm = vcConnection.getVirtualMachineByMoid(moId);
         // Vm may be null in certain situations
         if (vm != null) {
            networks = vm.getNetworks();

         }
      }
      if (logger.isDebugEnabled()) {
         logger.debug("About to destroy managed object: " + moId);
      }
      // Invoke the method in vcConnection object to destroy managed object
      vcConnection.destroyEntity(moId, vcCallback);
   }

   /**
    * Requests a retry when the destroy operation failed.
    */
   @Override
   protected void handleVcResult(VcTaskStatus status, Object result,
         RetryOperation retryOperation) {
      Assert.notNull(retryOperation, "RetryOperation param is null");
      // Every error status requests a retry; any other status clears the retry flag.
      if (status == VcTaskStatus.Error) {
         logger.info("Destroy Entity: " + moId + " failed.  Retrying.");
         retryOperation.retry = true;
         isVcResultSuccess = false;
      } else {
         isVcResultSuccess = true;
         retryOperation.retry = false;
      }
   }

   /**
    * False until handleVcResult has run; it reflects the last result handled.
    */
   private boolean isVcResultSuccess;
   public boolean getVcResult() {
      return isVcResultSuccess;
   }
}
