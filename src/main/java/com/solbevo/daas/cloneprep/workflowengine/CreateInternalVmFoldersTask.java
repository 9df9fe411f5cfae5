package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.action.CreateFolderAction;
import com.solbevo.daas.cloneprep.action.ToggleProtectEntityAction;
import com.solbevo.daas.cloneprep.cache.CPFolder;
import com.solbevo.daas.cloneprep.cache.CPVirtualMachine;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.callbacks.PostActionExecute;
import com.solbevo.daas.cloneprep.common.callbacks.PreActionExecute;
import com.solbevo.daas.cloneprep.common.progress.ProgressUpdateable;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.TimeSpan;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.internalvm.InternalVmType;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.Feature;
import com.solbevo.daas.cloneprep.service.SourceTemplateSpec;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.MoType;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConstants;
import com.solbevo.daas.vimclient.VcVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * A wrapper task to construct the entire workflow of creating the four internal VM folders. This
 * task first looks up each folder by name and only creates the ones that do not exist yet. An
 * inter-task lock on the datacenter is taken only when at least one folder has to be created.
 */
public class CreateInternalVmFoldersTask extends Task implements ProgressUpdateable,
      ActionListGenerator {

   /**
    * Every folder lookup, the lock and any folder creation run against this connection.
    */
   private final IVcConnection vcConnection;

   private final SourceTemplateSpec masterVmSpec;


   // MO of the master VM. May not have if the caller only supplied the instanceUuid.
   private String masterVmMoId;

   // MO of the internal folders. Each is null while that folder still has to be created.
   private String internalTemplateFolderMoId;
   private String replicaVmFolderMoId;
   private String parentVmFolderMoId;
   private String resyncVmFolderMoId;

   /**
    * Folder lookups and both kinds of actions are scoped to this resource pool MoId.
    */
   private String rpMoid;
   /**
    * Returns a Task to create the folders needed for internal VM.
    *
    * @param request
    * @param vcConnection
    * @param masterVmSpec
    * @param rpMoid
    * @throws CPException
    */
   protected CreateInternalVmFoldersTask(Request request,
                                         IVcConnection vcConnection,
                                         SourceTemplateSpec masterVmSpec, String rpMoid)
         throws CPException {
      super(request);

      Assert.notNull(vcConnection, "vcConnection is null");
      this.vcConnection       = vcConnection;

      Assert.notNull(masterVmSpec, "Master VM spec cannot be null");
      Assert.that(masterVmSpec.vmMoId != null || masterVmSpec.vmInstanceUuid != null,
                  "Master VM MoId and InstanceUuid cannot both be null", new Object[] {});
      this.masterVmSpec = masterVmSpec;

      this.rpMoid = rpMoid;

      // Decides the datacenter lock below: if all four folders already exist, the task takes no
      // lock.
      boolean folderCreationNeeded = false;

      // Attempt to find an existing folder with the generated name.
      internalTemplateFolderMoId = getFolderMoId(InternalVmType.INTERNAL_TEMPLATE );
      replicaVmFolderMoId        = getFolderMoId(InternalVmType.REPLICA);
      parentVmFolderMoId         = getFolderMoId(InternalVmType.PARENT);
      resyncVmFolderMoId         = getFolderMoId(InternalVmType.RESYNC_SURROGATE);

      folderCreationNeeded =
            (internalTemplateFolderMoId == null) || (replicaVmFolderMoId == null) ||
            (parentVmFolderMoId == null) || (resyncVmFolderMoId == null);;

      // Build the set of action for this Task.
      addActionLinks(build(this.vcConnection.getVcVersion()));

      // Only lock if folder creation will be needed.
      if (folderCreationNeeded) {
         // May trigger a lookup of the master VM by instanceUuid if the spec carries no MoId.
         String datacenterMoId = this.vcConnection.getDatacenter(getMasterVmMoId());
         setInterTaskLock(getCreateFolderTaskLock(datacenterMoId));
      }

      // Built after the action links are added, so the total shares count every create and protect
      // action.
      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      taskDo.setTotalShares(Util.getTotalShares(this.getActions()));
      this.setTaskState(taskDo);
   }

   /**
    * An unhandled type leaves folderName null, so the assert fails instead of returning null.
    */
   private String getFolderNameByType(InternalVmType type) {
      String folderName = null;
      switch (type) {
         case INTERNAL_TEMPLATE:
            folderName = Util.getInternalTemplateFolderName();
            break;

         case REPLICA:
            folderName = Util.getReplicaVmFolderName();
            break;

         case PARENT:
            folderName = Util.getParentVmFolderName();
            break;

         case RESYNC_SURROGATE:
            folderName = Util.getResyncVmFolderName();
            break;

         default:
            // Do nothing: the assertion below will catch us.
      }

      Assert.notNull(folderName, "Failed to get folder name for folder type: " + type.name());

      return folderName;
   }

   private String getFolderMoId(InternalVmType type)
         throws CPException {
      Assert.notNull(type, "InternalVmType is null");

      String folderName   = getFolderNameByType(type);

      // Returns null when no folder with this name exists for the resource pool, marking that
      // folder for creation.
      CPFolder folder = this.vcConnection.getFolderForRPByName(folderName, rpMoid);
      return folder != null ? folder.getMoid() : null;
   }


   /**
    * Resolves the master VM MoId once and caches it. The spec's MoId wins; otherwise the VM is
    * looked up by instanceUuid, and a failed lookup fails the assert.
    */
   private String getMasterVmMoId()
         throws CPException {

      if (masterVmMoId != null) {
         return masterVmMoId;
      }

      if (masterVmSpec.vmMoId != null) {
         masterVmMoId = masterVmSpec.vmMoId;
         return masterVmMoId;
      }

      CPVirtualMachine masterVm = this.vcConnection.getVirtualMachineByInstanceUUID(masterVmSpec.vmInstanceUuid);
      Assert.notNull(masterVm, "Failed to look up master vm " +
                     "with instanceUuid = " + masterVmSpec.vmInstanceUuid);

      masterVmMoId = masterVm.getMoid();
      return masterVmMoId;
   }

   /**
    * Constructs an action to create the single folder of the specified type.
    *
    * @param type
    * @return An ActionLink upon success, never returns null.
    * @throws CPException Upon error
    */
   private ActionLink constructCreateFolderAction(final InternalVmType type)
         throws CPException {
      Assert.notNull(type, "InternalVmType is null");

      String rootFolderMoId      = null;

      // The parent folder is chosen here at build time, not when the action runs.
      if (Feature.CREATE_IN_DC_ROOT_FOLDER.isSupported(this.vcConnection.getFeatureSet())) {
         // When supported, create the folder under the VM folder of the
         // Datacenter.
         String datacenterMoId = vcConnection.getDatacenter(getMasterVmMoId());
         rootFolderMoId = vcConnection.getVmFolder(datacenterMoId);
      }
      else {
         /*
          * Pick an existing folder as the base to create the new folder.
          * No guarantees on which amongst these chosen.
          */
         String internalVmFolderMoId = null;
         // The fields still hold the lookup results here, so only folders that already existed
         // count. The first found in the order template, replica, parent, resync is used.
         if (!StringUtils.isEmpty(internalTemplateFolderMoId)) {
            internalVmFolderMoId = internalTemplateFolderMoId;
         }
         else if (!StringUtils.isEmpty(replicaVmFolderMoId)) {
            internalVmFolderMoId = replicaVmFolderMoId;
         }
         else if (!StringUtils.isEmpty(parentVmFolderMoId)) {
            internalVmFolderMoId = parentVmFolderMoId;
         }
         else if (!StringUtils.isEmpty(resyncVmFolderMoId)) {
            internalVmFolderMoId = resyncVmFolderMoId;
         }

         if (!StringUtils.isEmpty(internalVmFolderMoId)) {
            // The new folder is created beside the existing one, under that folder's parent.
            rootFolderMoId = vcConnection.getFolderByMoid(internalVmFolderMoId).getParent();
         } else {
            // If none exists, fall back to the root folder of this VMC.
            rootFolderMoId = vcConnection.getRootFolderForVMC(getMasterVmMoId());
         }
      }
      final CreateFolderAction createInternalFolderAction
      = new CreateFolderAction(this, vcConnection, rootFolderMoId, type, this.rpMoid);

      // After creation, the new MoId is stored in the matching field. The protect action for the
      // same type reads that field when it runs.
      final ActionLink actionLink = new ActionLink(createInternalFolderAction, null,
                                                   new PostActionExecute() {
         @Override
         public void invoke(Action inheritAction) throws CPException {
            // The MoId is read from the effective action for the executed one, not from the action
            // built here.
            CreateFolderAction effectiveAction =
                  (CreateFolderAction) createInternalFolderAction.getEffectiveAction(inheritAction);

            // Save off the folder MoId of the created folder for later use.
            String folderMoId = effectiveAction.getResultFolderMoId();

            switch (type) {
               case INTERNAL_TEMPLATE:
                  internalTemplateFolderMoId = folderMoId;
                  break;
               case REPLICA:
                  replicaVmFolderMoId = folderMoId;
                  break;
               case PARENT:
                  parentVmFolderMoId = folderMoId;
                  break;
               case RESYNC_SURROGATE:
                  resyncVmFolderMoId = folderMoId;
                  break;
               default:
                  // Do nothing.
                  break;
            }
         }
      }, null);

      return actionLink;
   }

   /**
    * Constructs an action to set the disabled methods on the specified folder.
    *
    * @param type
    * @return An ActionLink upon success, never returns null.
    */
   private ActionLink constructProtectFolderAction(final InternalVmType type) {
      // A protect action is added for every type, including folders that already existed.
      ToggleProtectEntityAction protectFolderAction
      = new ToggleProtectEntityAction(this, vcConnection, MoType.FOLDER, false,
                                      VcConstants.FOLDER_DISABLED_METHODS, this.rpMoid);

      // The folder MoId is read only when the action is about to run. For a new folder, the field
      // is filled by the create action's post step, which build() places earlier.
      ActionLink actionLink = new ActionLink(protectFolderAction,
                                             new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {

            // Fill in the folder MoId.
            String folderMoId = null;

            switch (type) {
               case INTERNAL_TEMPLATE:
                  folderMoId = internalTemplateFolderMoId;
                  break;
               case REPLICA:
                  folderMoId = replicaVmFolderMoId;
                  break;
               case PARENT:
                  folderMoId = parentVmFolderMoId;
                  break;
               case RESYNC_SURROGATE:
                  folderMoId = resyncVmFolderMoId;
                  break;
               default:
                  // Do nothing.
                  break;
            }

            return new ToggleProtectEntityAction.ExecuteParam(folderMoId, TimeSpan.fromSeconds(0));
         }
      },
      null, null);

      return actionLink;
   }

   /**
    * Keyed by the datacenter MoId, as WRITE, so folder creation in one datacenter is serialized.
    */
   private static LockManager.InterTaskLock getCreateFolderTaskLock(String datacenterGuid) {
      return new LockManager.InterTaskLock(datacenterGuid, LockManager.InterTaskLock.LOCK_TYPE.WRITE,
                                           CreateInternalVmFoldersTask.class) {
         @Override
         protected boolean contendsOn(LockManager.InterTaskLock otherLock) {
            // Only contention with another folder creation task is expected.
            if (otherLock.taskClz != CreateInternalVmFoldersTask.class) {
               Assert.fail("Unextepected contention between " + otherLock.taskClz +
                           " and " + CreateInternalVmFoldersTask.class);
            }
            return true;
         }
      };
   }

   @Override
   public List<ActionLink> build(VcVersion version)
         throws CPException {
      version.validateVersionSupport();

      List<ActionLink> links = new ArrayList<ActionLink>();

      // Create the folders.
      if (internalTemplateFolderMoId == null) {
         links.add(constructCreateFolderAction(InternalVmType.INTERNAL_TEMPLATE));
      }
      links.add(constructProtectFolderAction(InternalVmType.INTERNAL_TEMPLATE));

      if (replicaVmFolderMoId == null) {
         links.add(constructCreateFolderAction(InternalVmType.REPLICA));
      }
      links.add(constructProtectFolderAction(InternalVmType.REPLICA));

      if (parentVmFolderMoId == null) {
         links.add(constructCreateFolderAction(InternalVmType.PARENT));
      }
      links.add(constructProtectFolderAction(InternalVmType.PARENT));

      if (resyncVmFolderMoId == null) {
         links.add(constructCreateFolderAction(InternalVmType.RESYNC_SURROGATE));
      }
      links.add(constructProtectFolderAction(InternalVmType.RESYNC_SURROGATE));

      return links;
   }
}
