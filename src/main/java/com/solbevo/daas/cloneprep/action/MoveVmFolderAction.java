/*
 * Moves a set of VMs into one target folder through the VC connection and, when the move task
 * reports success, updates the connection's cached folder for each moved VM. The folder is fixed
 * at construction, while the VM ids arrive with each execute call and are kept in a field that the
 * inner callback reads when the task completes, so execute must run before that callback fires.
 * The callback always passes the original status and result on to the base completion callback,
 * whether or not the cache update worked.
 */
package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.solbevo.daas.cloneprep.workflowengine.Task;

import java.util.Arrays;

/**
 * Action for moving VMs into a folder
 */
public class MoveVmFolderAction extends VcAction {
    /**
     * Completion callback for the move task; it reads the outer action's vmMoIdsToMove and
     * folderMoId fields rather than holding its own copies.
     */
    public class MoveFolderCallback extends VcCompletionCallback {
       private MoveFolderCallback(VcAction action) {
         super(action);
      }
 
       @Override
       public void invoke(VcTaskStatus taskStatus, Object result) {
           try {
             // A null status skips the cache update; only Success updates the cache, and every
             // other status leaves it unchanged.
             if (taskStatus != null) {
                switch(taskStatus) {
                   case Success:
                      for (String vmMoId: vmMoIdsToMove) {
                          vcConnection.updateVmFolderInCache(vmMoId, folderMoId);
                      }
                      break;
                   default:
                      break;
               }
             }
           } catch (Exception e) {
             // A failure while updating the cache is logged and swallowed so it cannot stop the
             // task from completing.
             logger.warn("Exception encountered during callback handling", e);
           } finally {
            // Runs on every path, so the base callback receives the original status and result
            // even after a cache error.
            super.invoke(taskStatus, result);
           }
       }
    }
 
    public static class ExecuteParam implements ActionInParam {
       /**
        * Holds the caller's array itself, not a copy.
        */
       private final String vmMoIds[];
 
       public ExecuteParam(String[] vmMoIdsToMove) {
          vmMoIds = vmMoIdsToMove;
       }
 
        public String[] getVmMoIdsToMove() {
            return vmMoIds;
        }
    }
 
    private static final CPLogger logger = new CPLogger(MoveVmFolderAction.class);
    private final String folderMoId;
    /**
     * Replaced on each execute call and read later by the callback.
     */
    private String vmMoIdsToMove[];
 
    public MoveVmFolderAction(Task parentTask, IVcConnection vcConnection, String targetFolder, String rpMoid) {
       super(parentTask, vcConnection, rpMoid);
       folderMoId = targetFolder;
       vcCallback = new MoveFolderCallback(this);
       // Sets the inherited mSharesNum to 5, where the power actions use 12.
       mSharesNum = 5;
    }
 
    @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null input parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam,
            "ActionInParam is of the wrong type: " + actionParams.getClass().getName());
      ExecuteParam inParam = (ExecuteParam) actionParams;
      vmMoIdsToMove = inParam.getVmMoIdsToMove();
      // Rejects a null or empty id array before any call to the VC connection.
      Assert.notNullOrEmpty(vmMoIdsToMove, "vmMoIdsToMove is null or empty");
      if (logger.isDebugEnabled()) {
         logger.debug("Moving vms: " + Arrays.toString(vmMoIdsToMove) + " to folder : " + folderMoId);
      }
      // The task outcome goes to the MoveFolderCallback created in the constructor.
      vcConnection.moveIntoFolder(folderMoId, vmMoIdsToMove, vcCallback);
   }
}
