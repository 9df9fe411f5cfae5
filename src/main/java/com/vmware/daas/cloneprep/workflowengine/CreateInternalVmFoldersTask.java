/*
 * Prepares the four internal VM folders (internal template, replica, parent, resync surrogate) for
 * a resource pool by building an action list that creates each missing folder and then protects
 * every folder. The constructor first looks up existing folder moids, then builds the list, and
 * takes a datacenter-keyed lock only when at least one folder is missing. Each create action
 * writes its new folder moid into this task's fields from a post-execute callback. Each protect
 * action reads that field from a pre-execute callback, so build places every create link before
 * the protect link of the same type.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.CreateFolderAction;
import com.vmware.daas.cloneprep.action.ToggleProtectEntityAction;
import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PostActionExecute;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.progress.ProgressUpdateable;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.Feature;
import com.vmware.daas.cloneprep.service.SourceTemplateSpec;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.vimclient.VcVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * This task is used to create all the necessary folders for CloneService-internal
 * VM management.
 */
public class CreateInternalVmFoldersTask extends Task implements ProgressUpdateable,
      ActionListGenerator {

   /**
    * Used both at construction, for folder lookups and datacenter resolution, and later by the
    * create and protect actions.
    */
   private final IVcConnection vcConnection;

   /**
    * The constructor asserts that at least one of vmMoId and vmInstanceUuid is set, so
    * getMasterVmMoId always has something to resolve.
    */
   private final SourceTemplateSpec masterVmSpec;

   /**
    * Cache filled lazily by getMasterVmMoId; null until the first call.
    */
   private String masterVmMoId;

   /**
    * A null value means no folder of this type was found for the resource pool; build then adds a
    * create action, whose callback later fills the field.
    */
   private String internalTemplateFolderMoId;

   private String replicaVmFolderMoId;

   private String parentVmFolderMoId;

   private String resyncVmFolderMoId;

   /**
    * Scopes the folder lookups and is passed to every create and protect action.
    */
   private String rpMoid;

   /**
    * Constructor
    *
    * @param request
    * @param vcConnection
    * @param masterVmSpec
    * @param rpMoid
    * @throws CPException
    */
   protected CreateInternalVmFoldersTask(
         final Request request,
         final IVcConnection vcConnection,
         final SourceTemplateSpec masterVmSpec,
         final String rpMoid)
         throws CPException {

      // Must run before the folder lookups, which use this task through vcConnection and rpMoid
      // only after those fields are set below.
      super(request);

      Assert.notNull(vcConnection, "vcConnection is null");
      this.vcConnection = vcConnection;

      Assert.notNull(masterVmSpec, "Master VM spec cannot be null");
      Assert.that(masterVmSpec.vmMoId != null || masterVmSpec.vmInstanceUuid != null,
            "Master VM MoId and InstanceUuid cannot both be null");
      this.masterVmSpec = masterVmSpec;

      this.rpMoid = rpMoid;

      boolean folderCreationNeeded = false;

      // These lookups must finish before build runs, because build adds a create action only for
      // fields still null here.
      this.internalTemplateFolderMoId =
            this.getFolderMoId(InternalVmType.INTERNAL_TEMPLATE);
      this.replicaVmFolderMoId =
            this.getFolderMoId(InternalVmType.REPLICA);
      this.parentVmFolderMoId =
            this.getFolderMoId(InternalVmType.PARENT);
      this.resyncVmFolderMoId =
            this.getFolderMoId(InternalVmType.RESYNC_SURROGATE);

      // If, for example, only the replica folder is missing, this is true and the datacenter lock
      // below is taken; if all four exist, no lock is set.
      folderCreationNeeded = this.internalTemplateFolderMoId == null ||
                             this.replicaVmFolderMoId == null ||
                             this.parentVmFolderMoId == null ||
                             this.resyncVmFolderMoId == null;

      // create list of subtask looks up
      this.addActionLinks(this.build(vcConnection.getVcVersion()));

      if (folderCreationNeeded) {
         // vmMoId may not exist, so look up vcConnection
         final String datacenterMoId = vcConnection.getDatacenter(this.getMasterVmMoId());

         this.setInterTaskLock(getCreateFolderTaskLock(datacenterMoId));
      }

      // create task state
      final TaskStateDo taskDo =
            new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      // Computed only after addActionLinks, since the share total is derived from the actions
      // already attached.
      taskDo.setTotalShares(Util.getTotalShares(this.getActions()));
      this.setTaskState(taskDo);
   }

   /**
    * Function returning internal folder name based on folder type
    * @param type
    * @return
    */
   private String getFolderNameByType(final InternalVmType type)
   {
      String folderName = null;
      // Each supported type maps to one name from Util.
      switch(type) {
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
         // error case handled later
      }
      // Any type without a case leaves folderName null, so this assertion fails instead of
      // returning a null name.
      Assert.notNull(folderName, "Failed to get folder name for folder type: " + type.name());
      return folderName;
   }

   /**
    * Function retrieving moid of internal folder of given type.
    * @param type
    * @return
    */
   private String getFolderMoId(final InternalVmType type)
         throws CPException
   {
      Assert.notNull(type, "InternalVmType is null");
      final String folderName = this.getFolderNameByType(type);
      // Searches by name within the task's resource pool; a missing folder yields null, which
      // marks the type for creation.
      final CPFolder folder = this.vcConnection.getFolderForRPByName(folderName, this.rpMoid);
      return folder != null ? folder.getMoid() : null;
   }

   private String getMasterVmMoId()
         throws CPException
   {
      // Returns the cached moid so repeated calls do not query the connection again.
      if (this.masterVmMoId != null) {
         return this.masterVmMoId;
      }

      // A moid in the spec is preferred and used as is, without checking it against the
      // connection.
      if (this.masterVmSpec.vmMoId != null) {
         this.masterVmMoId = this.masterVmSpec.vmMoId;
         return this.masterVmMoId;
      }

      // Fallback when only the instance UUID was given.
      final CPVirtualMachine masterVm =
            this.vcConnection.getVirtualMachineByInstanceUUID(this.masterVmSpec.vmInstanceUuid);

      // A VM that cannot be found by UUID is a hard failure rather than a null moid.
      Assert.notNull(
            masterVm,
            "Failed to look up master vm with instanceUuid = " + this.masterVmSpec.vmInstanceUuid);

      this.masterVmMoId = masterVm.getMoid();
      return this.masterVmMoId;
   }

   /**
    * Function returning action link for CreateFolder action
    * @param type
    * @return
    * @throws CPException
    */
   private ActionLink constructCreateFolderAction(
      final InternalVmType type)
         throws CPException
   {
      Assert.notNull(type, "InternalVmType is null");
      String rootFolderMoId = null;

      // The parent folder is chosen here, while build runs inside the constructor, so it reflects
      // only folders that existed then.
      if (Feature.CREATE_IN_DC_ROOT_FOLDER.isSupported(this.vcConnection.getFeatureSet())) {

         // Use the VM folder of the master VM's datacenter as the root
         final String datacenterMoId = this.vcConnection.getDatacenter(this.getMasterVmMoId());
         rootFolderMoId = this.vcConnection.getVmFolder(datacenterMoId);
      } else {
         // The VC version does not support creating folders in the VM&Template
         // folder. We have to find the internal folders root and create the
         // folders inside it.

         String internalVmFolderMoId = null;
         // Fixed order of preference: the first existing internal folder found determines the
         // root.
         if (!StringUtils.isEmpty(this.internalTemplateFolderMoId)) {
            internalVmFolderMoId = this.internalTemplateFolderMoId;
         } else if (!StringUtils.isEmpty(this.replicaVmFolderMoId)) {
            internalVmFolderMoId = this.replicaVmFolderMoId;
         } else if (!StringUtils.isEmpty(this.parentVmFolderMoId)) {
            internalVmFolderMoId = this.parentVmFolderMoId;
         } else if (!StringUtils.isEmpty(this.resyncVmFolderMoId)) {
            internalVmFolderMoId = this.resyncVmFolderMoId;
         }

         if (!StringUtils.isEmpty(internalVmFolderMoId)) {
            // The parent of an existing internal folder is used, so the new folder becomes its
            // sibling.
            rootFolderMoId = this.vcConnection.getFolderByMoid(internalVmFolderMoId).getParent();
         } else {
            // When no internal folder exists yet, the root is resolved from the master VM.
            rootFolderMoId = this.vcConnection.getRootFolderForVMC(this.getMasterVmMoId());
         }
      }

      final CreateFolderAction createInternalFolderAction =
            new CreateFolderAction(this, this.vcConnection, rootFolderMoId, type, this.rpMoid);

      final ActionLink actionLink =
            new ActionLink(createInternalFolderAction,
                  null,
                  new PostActionExecute() {
            @Override
            public void invoke(final Action inheritAction) throws CPException {
               // The action that actually ran may be a different instance, so the result is read
               // from the effective action derived from inheritAction.
               final CreateFolderAction effectiveAction =
                     (CreateFolderAction) createInternalFolderAction.getEffectiveAction(
                           inheritAction);
               final String folderMoId = effectiveAction.getResultFolderMoId();

               // Storing the moid here is what lets the protect link of the same type, which runs
               // later, find the new folder.
               switch (type) {
               case INTERNAL_TEMPLATE:
                  CreateInternalVmFoldersTask.this.internalTemplateFolderMoId = folderMoId;
                  break;
               case REPLICA:
                  CreateInternalVmFoldersTask.this.replicaVmFolderMoId = folderMoId;
                  break;
               case PARENT:
                  CreateInternalVmFoldersTask.this.parentVmFolderMoId = folderMoId;
                  break;
               case RESYNC_SURROGATE:
                  CreateInternalVmFoldersTask.this.resyncVmFolderMoId = folderMoId;
                  break;
               default:
                  // No Op.
               }
            };
            },
                  null);

      return actionLink;
   }

   /**
    * Function returning action link for ToggleProtectEntity action
    * @param type
    * @return
    */
   private ActionLink constructProtectFolderAction(
      final InternalVmType type)
   {
      // Built with MoType.FOLDER, false and VcConstants.FOLDER_DISABLED_METHODS; the folder moid
      // is not known yet and is supplied at execution time.
      final ToggleProtectEntityAction protectFolderAction =
            new ToggleProtectEntityAction(this, this.vcConnection, MoType.FOLDER, false, VcConstants.FOLDER_DISABLED_METHODS, this.rpMoid);

      final ActionLink actionLink =
            new ActionLink(protectFolderAction,
                  new PreActionExecute() {
                     @Override
                     public ActionInParam invoke() throws CPException {
                        // Read when the action executes, not when the link is built. If the
                        // replica folder was missing, its field is still null at build time and is
                        // set by the preceding create callback before this reads it.
                        String folderMoId = null;
                        switch (type) {
                        case INTERNAL_TEMPLATE:
                           folderMoId = CreateInternalVmFoldersTask.this.internalTemplateFolderMoId;
                           break;
                        case REPLICA:
                           folderMoId = CreateInternalVmFoldersTask.this.replicaVmFolderMoId;
                           break;
                        case PARENT:
                           folderMoId = CreateInternalVmFoldersTask.this.parentVmFolderMoId;
                           break;
                        case RESYNC_SURROGATE:
                           folderMoId = CreateInternalVmFoldersTask.this.resyncVmFolderMoId;
                           break;
                        default:
                           // No Op.
                        }
                        // Passes the resolved moid together with a zero-second time span.
                        return new ToggleProtectEntityAction.ExecuteParam(
                              folderMoId,
                              TimeSpan.fromSeconds(0));
                     };
                  }

                  , null, null);

      return actionLink;
   }

   /**
    * Function returning lock to be held on datacenter when creating folder. This is required
    * to avoid contention between tasks trying to create different internal folders under the same
    * parent and hence avoiding VC failures.
    *
    *
    * @param datacenterGuid Datacenter moid
    *
    * @return
    */
   private static LockManager.InterTaskLock getCreateFolderTaskLock(
         final String datacenterGuid)
   {
      // A write lock keyed by the datacenter moid, so two tasks of this class that need folders in
      // the same datacenter contend with each other.
      return new LockManager.InterTaskLock(datacenterGuid, LockManager.InterTaskLock.LOCK_TYPE.WRITE, CreateInternalVmFoldersTask.class)
      {
         @Override
         protected boolean contendsOn(
               final LockManager.InterTaskLock otherLock)
         {
            // Contention with a lock from any other task class is reported through an assertion
            // failure.
            if (otherLock.taskClz != CreateInternalVmFoldersTask.class)
            {
               Assert.fail("Unextepected contention between " + otherLock.taskClz + " and " + CreateInternalVmFoldersTask.class);
            }

            // if same task class, definitely contends
            return true;
         }
      };
   }

   /*
    * (non-Javadoc)
    * @see
    * com.vmware.daas.cloneprep.workflowengine.ActionListGenerator#build(com.vmware.daas.vimclient.VcVersion
    * )
    */
   @Override
   public List<ActionLink> build(
         final VcVersion version)
               throws CPException
   {
      // Rejects unsupported versions before any link is built.
      version.validateVersionSupport();
      final List<ActionLink> links = new ArrayList<ActionLink>();

      // Internal template folder
      if (this.internalTemplateFolderMoId == null) {
         links.add(this.constructCreateFolderAction(InternalVmType.INTERNAL_TEMPLATE));
      }
      // Protect links are added for every type, so the list holds four links when all folders
      // exist and eight when none do.
      links.add(this.constructProtectFolderAction(InternalVmType.INTERNAL_TEMPLATE));

      // Replica folder
      if (this.replicaVmFolderMoId == null) {
         links.add(this.constructCreateFolderAction(InternalVmType.REPLICA));
      }
      links.add(this.constructProtectFolderAction(InternalVmType.REPLICA));

      // Parent folder
      if (this.parentVmFolderMoId == null) {
         links.add(this.constructCreateFolderAction(InternalVmType.PARENT));
      }
      links.add(this.constructProtectFolderAction(InternalVmType.PARENT));

      // Surrogate folder
      if (this.resyncVmFolderMoId == null) {
         links.add(this.constructCreateFolderAction(InternalVmType.RESYNC_SURROGATE));
      }
      links.add(this.constructProtectFolderAction(InternalVmType.RESYNC_SURROGATE));

      // Order matters: each protect link follows the create link of its type, whose callback
      // supplies the folder moid.
      return links;
   }
}
