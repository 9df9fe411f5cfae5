package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.action.ToggleProtectEntityAction;
import com.solbevo.daas.cloneprep.cache.CPFolder;
import com.solbevo.daas.cloneprep.cache.CPVirtualMachine;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.callbacks.PreActionExecute;
import com.solbevo.daas.cloneprep.common.progress.ProgressUpdateable;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.TimeSpan;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.MoType;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConstants;
import com.solbevo.daas.vimclient.VcVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Toggle folder protection
 *   1. group the internal vm folders by datacenter
 *   2. for each datacenter check if vms exist under any of its folders.
 *   3. if no folder of the datacenter holds a vm
 *         enable the empty folder methods on all its folders
 *      else
 *         disable the folder methods on all its folders (it's the same way as protecting a vm.
 *         Only difference being we pass a folder in here)
 */
public class ToggleFolderProtectionTask extends ProgressRegisterableTask
implements ActionListGenerator, ProgressUpdateable {
   /**
    * Built links run against this connection, so the constructor's null check must stay ahead of
    * build().
    */
   private final CPLogger logger = new CPLogger(ToggleFolderProtectionTask.class);
   private final IVcConnection vcConnection;

   List<CPFolder> internalVmFolders;

   public ToggleFolderProtectionTask(
         final Request request,
         final IVcConnection vcConnection,
         final List<CPFolder> deletableFolders) throws CPException {
      super(request);

      Assert.notNull(vcConnection, "vcConnection is null");
      this.vcConnection = vcConnection;

      // Must be set before build() runs below, because build() iterates this list. An empty list
      // yields no action links.
      internalVmFolders = deletableFolders;

      final VcVersion version = this.vcConnection.getVcVersion();
      // build() reads vcConnection and internalVmFolders, so both assignments above must come
      // first.
      addActionLinks(build(version));

      final TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      // Shares are counted from the actions added just above, so this must follow addActionLinks.
      taskDo.setTotalShares(Util.getTotalShares(this.getActions()));
      setTaskState(taskDo);
   }

   /**
    * @param enable - true to enable, false to disable
    */
   protected ActionLink createActionLinksForFolderProtection(final String folderMoid, final boolean enable) {
      // Enabling applies the empty-folder method set and disabling applies the folder-disabled
      // set, so the two branches differ in both the flag and the method list.
      ToggleProtectEntityAction protectFolderAction;
      if (enable) {
         protectFolderAction = new ToggleProtectEntityAction(
               this, vcConnection, MoType.FOLDER, true, VcConstants.EMPTY_FOLDER_ENABLED_METHODS, null);
      } else {
         protectFolderAction = new ToggleProtectEntityAction(
               this, vcConnection, MoType.FOLDER, false, VcConstants.FOLDER_DISABLED_METHODS, null);
      }
      final ActionLink actionLink = new ActionLink(protectFolderAction, new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            // folderMoid is captured here and only handed to the action when it executes, with a
            // zero time span.
            return new ToggleProtectEntityAction.ExecuteParam(folderMoid, TimeSpan.fromSeconds(0));
         }
      }, null, null);
      return actionLink;
   }

   @Override
   public List<ActionLink> build(VcVersion version) throws CPException {
      version.validateVersionSupport();
      final List<ActionLink> links = new ArrayList<ActionLink>();

      // Groups folders by datacenter moid. A HashMap accepts a null key, so folders without a
      // datacenter moid form one group.
      final Map<String, List<CPFolder>> dataCenterFolderMap = new HashMap<String, List<CPFolder>>() ;
      for (CPFolder folder : internalVmFolders) {
         List<CPFolder> f = dataCenterFolderMap.get(folder.getDataCenterMoid());
         if ( f == null) {
            f = new ArrayList<CPFolder>();
         }
         f.add(folder);
         // The put is only needed the first time a datacenter is seen. Later calls store the same
         // list again.
         dataCenterFolderMap.put(folder.getDataCenterMoid(), f);
      }

      // HashMap order is unspecified, so link order across datacenters may vary. Within one
      // datacenter, folders keep their input order.
      for (String dataCenter: dataCenterFolderMap.keySet()) {
         List<CPFolder> fs = dataCenterFolderMap.get(dataCenter);

         boolean enable = true; // assume all folders under this datacenter are empty.

         // The state of one datacenter's folders is decided as a whole. A single folder holding a
         // vm disables protection-removal for all of them.
         for (CPFolder folder: fs) {
            // enumerate all vms under the folder
            final List<CPVirtualMachine> vms = vcConnection.getAllVirtualMachinesByFolder(folder.getMoid());
            if (logger.isDebugEnabled()) {
               logger.debug("InternalVmSweeper found " + vms.size()  +" internal vms under the folder " + folder.getMoid());
            }
            if (vms.size() == 0) {
               continue;
            }
            enable = false;  // not empty folder, no enable for any folders in this data center

            if (logger.isDebugEnabled()) {
               logger.debug("The folder " + folder.getMoid()+ "is not empty, need protection.");
            }
            // One non-empty folder settles the outcome, so the remaining folders are not queried.
            break;
         }

         // Every folder in the group gets one link with the same flag. For example, with three
         // folders where one holds a vm, all three links disable.
         for (CPFolder folder: fs) {
            links.add(createActionLinksForFolderProtection(folder.getMoid(), enable));
         }
      }

      return links;
   }
}
