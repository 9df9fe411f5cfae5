/*
 * Moves a batch of VMs into one target folder through the vCenter connection and, when that task
 * succeeds, records the new folder for each VM in the connection's cache. The constructor fixes
 * the target folder and installs the completion callback. execute stores the VM id array in a
 * field and starts the move with that callback. The callback reads the same array field, so
 * execute must run before the callback fires, and it hands the status on to the base callback even
 * when a cache update throws.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;

import java.util.Arrays;

public class MoveVmFolderAction extends VcAction {
   private static final CPLogger logger = new CPLogger(MoveVmFolderAction.class);

   private final String folderMoId;

   /**
    * Written by execute and read by the callback on success; the array from ExecuteParam is kept
    * as given, so the callback sees the same ids that were sent to vCenter.
    */
   private String[] vmMoIdsToMove;

   public static class ExecuteParam implements ActionInParam {
      private final String[] vmMoIds;

      public ExecuteParam(String[] vmMoIdsToMove) {
         vmMoIds = vmMoIdsToMove;
      }

      public String[] getVmMoIdsToMove() {
         return vmMoIds;
      }
   }
   
   public class MoveFolderCallback extends VcCompletionCallback {
       private MoveFolderCallback(VcAction action) {
          super(action);
       }
       
       @Override
       public void invoke(VcTaskStatus status, Object data) {
          try {
             // A null status skips the cache update, but the finally block still forwards it to
             // the base callback.
             if (status == null) {
                return;
             }
             switch(status) {
             case Success:
                // Every moved VM gets the same folder, e.g. ids {vm-1, vm-2} produce two cache
                // updates, both pointing at folderMoId.
                for (String vmMoid : vmMoIdsToMove) {
                   vcConnection.updateVmFolderInCache(vmMoid, folderMoId);
                }
                break;
             case Error:
             default:
                // do nothing
                break;
             }
          } catch (Exception e) {
             // An exception here is logged, not rethrown; VMs after the failing one in the array
             // are then left without a cache update.
             logger.warn("Exception encountered during callback handling", e);
          } finally {
             // Kept in finally so the base completion handling runs for every status, including
             // null and after a failed cache update.
             super.invoke(status, data);
          }
       }
   }

   public MoveVmFolderAction(Task parentTask, IVcConnection vcConnection, String targetFolder, String rpMoid) {
      super(parentTask, vcConnection, rpMoid);
      folderMoId = targetFolder;
      vcCallback = new MoveFolderCallback(this);
      mSharesNum = 5;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null input parameter passed.");

      Assert.that(
         actionParams instanceof ExecuteParam,
         "ActionInParam is of the wrong type: " + actionParams.getClass().getName(),
         new Object[0]
      );

      ExecuteParam inParam = (ExecuteParam) actionParams;
      vmMoIdsToMove = inParam.getVmMoIdsToMove();
      
      // Rejects a null or empty id array before any vCenter call is made.
      Assert.notNullOrEmpty(vmMoIdsToMove, "vmMoIdsToMove is null or empty");
      if (logger.isDebugEnabled()) {
         logger.debug("Moving vms: " + Arrays.toString(vmMoIdsToMove) + " to folder : " + folderMoId);
      }
      vcConnection.moveIntoFolder(folderMoId, vmMoIdsToMove, vcCallback);
   }
}
