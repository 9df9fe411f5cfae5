/*
 * Runs a fixed sequence of vCenter actions on internal VMs under one resource pool. It creates
 * three folders, clones the master VM's snapshot into each folder, snapshots the clones, switches
 * protection on the VMs and folders, and then destroys the VMs and the folders. The constructor
 * resolves the master VM and snapshot, deletes any VMs left in those folders, and appends
 * ActionLinks in order; with the QA-cleanup flag only the folder creation and folder protection
 * links are queued. Pre-execute callbacks read managed-object ids from fields when they run, and
 * the post-execute callbacks of create actions fill those fields, so each link that consumes an id
 * is added after the link that produces it.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.CreateCloneAction;
import com.vmware.daas.cloneprep.action.CreateFolderAction;
import com.vmware.daas.cloneprep.action.CreateSnapshotAction;
import com.vmware.daas.cloneprep.action.DestroyEntityAction;
import com.vmware.daas.cloneprep.action.ToggleProtectEntityAction;
import com.vmware.daas.cloneprep.action.VcAction;
import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PostActionExecute;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry;
import com.vmware.daas.cloneprep.common.profiling.VcProfileEntry;
import com.vmware.daas.cloneprep.common.progress.ProgressUpdateable;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;
import com.vmware.daas.cloneprep.service.VcConfig;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.SnapshotTree;
import com.vmware.daas.cloneprep.vcsubsystem.VcConnectionFactory;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskCompletionCallback;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.vimclient.VimClientConfig;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds the master VM's ids, plus the ids of the folders and VMs it creates, as mutable fields
 * that the constructor and the anonymous callbacks of its action links share. Every action is
 * built with this task as its first argument, and the task state whose total shares come from the
 * queued actions is set at the end of the constructor.
 */
public class InternalVmTestTask extends ProgressRegisterableTask implements ProgressUpdateable
{
   /**
    * Obtained once from the connection factory for the spec's endpoint and credentials, and used
    * both by the cleanup that runs in the constructor and by every queued action.
    */
   private IVcConnection            vcConnection;
   private VcConfig.VcConnectionSpec vcSpec;
   private String                   sourceVmInstanceUuid;
   /**
    * Resolved from the instance UUID in the constructor, and used as the clone source and as the
    * parent argument of each CreateFolderAction.
    */
   private String                   sourceVmMoId;
   private String                   sourceVmSnapshotId;
   /**
    * Moid of the snapshot found in the master VM's tree by sourceVmSnapshotId; each clone is taken
    * from this snapshot.
    */
   private String                   sourceVmSnapshotMoId;

   /**
    * Folder moids are set immediately in constructCreateFolderAction when the folder already
    * exists, or otherwise by that link's post-execute callback. The folder protect, clone and
    * folder destroy callbacks all read them when they run.
    */
   private String                   internalTemplateFolderMoId;
   private String                   replicaVmFolderMoId;
   private String                   parentVmFolderMoId;

   /**
    * VM moids are set only by the post-execute callbacks of the clone links. Until a clone for a
    * type has run, the snapshot, protect and destroy callbacks for that type read null here.
    */
   private String                   internalTemplateMoId;
   private String                   replicaVmMoId;
   private String                   parentVmMoId;

   /**
    * Only element 0 is used; it becomes the datastore of every clone.
    */
   private String[]                 dsMoids;

   /**
    * Kept so that constructCreateVmAction can check that computeSpec is non-null.
    */
   private ResourcePrimingSpec      unprimeSpec;

   /**
    * Resource pool that scopes the folder lookups and is passed to every action.
    */
   private String                   rpMoid;

   /**
    * Fails through Assert when the spec, the connection, the master VM spec or the snapshot is
    * missing. When isForQaCleanup is true, nothing past the folder creation links and the folder
    * protection links with enable false is queued.
    */
   public InternalVmTestTask(Request request,
                                  ResourcePrimingSpec unprimeSpec,
                                  boolean isForQaCleanup)
      throws CPException
   {
      super(request);

      Assert.notNull(unprimeSpec, "ResourceUnprimeSpec is null");

      this.unprimeSpec= unprimeSpec;

      vcSpec = unprimeSpec.vcConnSpec;
      // Boolean.TRUE.equals turns a null parentsDisabled into false, so only an explicit TRUE is
      // passed on; the fourth argument is always the literal true.
      VimClientConfig vcConfig = new VimClientConfig(vcSpec.vcConnId.urlEndPoint,
                                                     vcSpec.vcConnId.userName,
                                                     vcSpec.password,
                                                     true,
                                                     vcSpec.sslCertThumbprint,
                                                     vcSpec.sslCertThumbprintAlgo,
                                                     vcSpec.computePolicies,
                                                     vcSpec.featureSet,
                                                     Boolean.TRUE.equals(vcSpec.parentsDisabled));

      vcConnection = VcConnectionFactory.getInstance().getVcConnection(vcConfig);

      Assert.notNull(vcConnection, "vcConnection is null.");

      Assert.notNull(unprimeSpec.masterVmSpec, "Master VM spec is null");

      sourceVmInstanceUuid= unprimeSpec.masterVmSpec.vmInstanceUuid;
      // The master VM is found by its instance UUID, not by moid, because the spec carries only
      // the UUID.
      CPVirtualMachine masterVm = vcConnection.getVirtualMachineByInstanceUUID(sourceVmInstanceUuid);
      sourceVmMoId= masterVm.getMoid();
      sourceVmSnapshotId = unprimeSpec.masterVmSpec.snapshotId;
      // The snapshot is searched for by its id inside the master VM's snapshot tree; a null result
      // stops construction through the Assert on the next line.
      SnapshotTree ss = masterVm.findSnapshotById(sourceVmSnapshotId);
      Assert.notNull(ss, "Failed to retrieve snapshot id: " + sourceVmSnapshotId + " fro master vm: " + sourceVmMoId);
      sourceVmSnapshotMoId = ss.getMoid();

      // Storage and compute specs are read here; later only dsMoids[0] and rpMoid are used from
      // them.
      dsMoids = unprimeSpec.storageSpec.cloneDatastoreMoIds;
      rpMoid = unprimeSpec.computeSpec.resourcePoolMoId;

      // delete any leftover internal VMs
      destroyAllInternalVms();

      // construct actions in the sequence
      addActionLink(constructCreateFolderAction(InternalVmType.INTERNAL_TEMPLATE));
      addActionLink(constructCreateFolderAction(InternalVmType.REPLICA));
      addActionLink(constructCreateFolderAction(InternalVmType.PARENT));

      // These six links run with enable false on each folder. Their callbacks read the folder moid
      // fields, which were filled either during construction for existing folders or by the
      // create-folder links queued just before.
      addActionLink(constructProtectFolderAction(InternalVmType.INTERNAL_TEMPLATE, false));
      addActionLink(constructProtectFolderAction(InternalVmType.REPLICA, false));
      addActionLink(constructProtectFolderAction(InternalVmType.PARENT, false));

      // The full cycle follows: three clones, three snapshots, VM protection switched with false
      // and then true, folder protection switched with true, then the VMs destroyed and finally
      // the folders.
      if (! isForQaCleanup) {
         addActionLink(constructCreateVmAction(InternalVmType.INTERNAL_TEMPLATE));
         addActionLink(constructCreateVmAction(InternalVmType.REPLICA));
         addActionLink(constructCreateVmAction(InternalVmType.PARENT));

         // Snapshot links follow all clone links because their callbacks read the VM moids that
         // the clone post-execute callbacks store.
         addActionLink(constructSnapshotAction(InternalVmType.INTERNAL_TEMPLATE));
         addActionLink(constructSnapshotAction(InternalVmType.REPLICA));
         addActionLink(constructSnapshotAction(InternalVmType.PARENT));

         addActionLink(constructProtectVmAction(InternalVmType.INTERNAL_TEMPLATE, false));
         addActionLink(constructProtectVmAction(InternalVmType.REPLICA, false));
         addActionLink(constructProtectVmAction(InternalVmType.PARENT, false));

         // The second pass over the VMs passes enable true with the same per-type method sets as
         // the pass above that uses false.
         addActionLink(constructProtectVmAction(InternalVmType.INTERNAL_TEMPLATE, true));
         addActionLink(constructProtectVmAction(InternalVmType.REPLICA, true));
         addActionLink(constructProtectVmAction(InternalVmType.PARENT, true));

         addActionLink(constructProtectFolderAction(InternalVmType.INTERNAL_TEMPLATE, true));
         addActionLink(constructProtectFolderAction(InternalVmType.REPLICA, true));
         addActionLink(constructProtectFolderAction(InternalVmType.PARENT, true));

         // VMs are destroyed before their folders, in the order template, parent, replica, which
         // is also the order destroyAllInternalVms uses.
         addActionLink(constructDestroyVmAction(InternalVmType.INTERNAL_TEMPLATE));
         addActionLink(constructDestroyVmAction(InternalVmType.PARENT));
         addActionLink(constructDestroyVmAction(InternalVmType.REPLICA));

         addActionLink(constructDestroyFolderAction(InternalVmType.INTERNAL_TEMPLATE));
         addActionLink(constructDestroyFolderAction(InternalVmType.PARENT));
         addActionLink(constructDestroyFolderAction(InternalVmType.REPLICA));
      }


      // The task id is a random UUID and the task name is the simple class name. Total shares are
      // computed only after every link has been added, so the sum covers the whole queue.
      TaskStateDo taskDo= new BaseTaskStateDo(UUID.randomUUID().toString(), getClass().getSimpleName());
      taskDo.setTotalShares(com.vmware.daas.cloneprep.common.util.Util.getTotalShares(getActions()));
      setTaskState(taskDo);
   }


   /**
    * Completion callback that ignores the outcome: invoke does nothing and getAction returns null.
    * Callers therefore learn nothing from it; destroyAllVmMoIdsInFolder polls the power state
    * instead of waiting on it.
    */
   public class TestTaskCompletionCallback implements VcTaskCompletionCallback
   {
      /**
       * Each instance builds its own profile entry from a fixed endpoint string and a null second
       * argument, without reference to the connected vCenter.
       */
      ProfileEntry pe= new VcProfileEntry("https://203.0.113.51/sdk", null);

      public TestTaskCompletionCallback()
      {
      }

      @Override
      public void invoke(VcTaskStatus  status, Object   result)
      {
      }

      @Override
      public ProfileEntry getProfileEntry()
      {
         return pe;
      }

      @Override
      public VcAction getAction()
      {
         return null;
      }
   }


   /**
    * Looks up each of the three internal folders under rpMoid by name and empties any that exist;
    * a folder that is not found is skipped. This runs synchronously in the constructor, before any
    * link is queued, so leftovers are gone before the new clones are made.
    */
   private void destroyAllInternalVms() throws CPException {
      String folderName = getFolderNameByType(InternalVmType.INTERNAL_TEMPLATE);
      String folderMoId = getFolderMoIdByName(folderName);
      if (folderMoId != null) {
         destroyAllVmMoIdsInFolder(folderMoId);
      }

      folderName = getFolderNameByType(InternalVmType.PARENT);
      folderMoId = getFolderMoIdByName(folderName);
      if (folderMoId != null) {
         destroyAllVmMoIdsInFolder(folderMoId);
      }

      folderName = getFolderNameByType(InternalVmType.REPLICA);
      folderMoId = getFolderMoIdByName(folderName);
      if (folderMoId != null) {
         destroyAllVmMoIdsInFolder(folderMoId);
      }
   }

   /**
    * For every VM in the folder, the method sets of all three protection kinds are re-enabled,
    * because the VM's type is not known here. The VM is then powered off if needed and destroyed.
    * A null id array returns at once, while an empty array simply skips the loop.
    */
   private void destroyAllVmMoIdsInFolder(String folderMoId) throws CPException {
      String[] vmMoIds = vcConnection.getMoIdsInAFolder(folderMoId, null, MoType.VIRTUAL_MACHINE);
      if (vmMoIds == null) {
         return;
      }

      for (String vmMoId : vmMoIds) {
         // re-enable those disabled methods before destroying the VM
         vcConnection.enableEntityMethods(vmMoId, VcConstants.PROTECT_INTERNAL_TEMPLATE_DISABLED_METHODS);
         vcConnection.enableEntityMethods(vmMoId, VcConstants.PROTECT_PARENT_VM_DISABLED_METHODS);
         vcConnection.enableEntityMethods(vmMoId, VcConstants.PROTECT_REPLICA_VM_DISABLED_METHODS);

         // power off the VM before destroying it
         if (!vcConnection.isVmPoweredOff(vmMoId)) {
            // The callback ignores the power-off result, so completion is detected only by the
            // polling loop below, which checks every 100 ms.
            TestTaskCompletionCallback callback = new TestTaskCompletionCallback();
            vcConnection.powerOff(vmMoId, callback);

            // There is no time limit here. The loop ends only when the VM reports powered off. On
            // interrupt it restores the interrupt flag and stops waiting by throwing.
            while (!vcConnection.isVmPoweredOff(vmMoId)) {
               try {
                  Thread.sleep(100);
               } catch (InterruptedException e) {
                  Thread.currentThread().interrupt();
                  throw new CPException("Interrupted while waiting for VM " + vmMoId + " to power off", e);
               }
            }
         }

         // A new callback is made for each destroy; its empty invoke means the status of the
         // destroy task is not examined here.
         vcConnection.destroyEntity(vmMoId, new TestTaskCompletionCallback());
      }
   }

   /**
    * The lookup is scoped to rpMoid. Null means no folder of that name exists under the pool,
    * which callers treat as either create it or nothing to clean.
    */
   private String getFolderMoIdByName(String folderName) throws CPException {
      CPFolder folder = vcConnection.getFolderForRPByName(folderName, rpMoid);
      return folder == null? null : folder.getMoid();
   }

   /**
    * Maps a type to its configured folder name. The switch has no default, so any other type
    * leaves folderName null and the Assert throws.
    */
   private String getFolderNameByType(final InternalVmType type) {
      String folderName = null;
      switch (type) {
         case INTERNAL_TEMPLATE:
            folderName = com.vmware.daas.cloneprep.common.util.Util.getInternalTemplateFolderName();
            break;
         case REPLICA:
            folderName = com.vmware.daas.cloneprep.common.util.Util.getReplicaVmFolderName();
            break;
         case PARENT:
            folderName = com.vmware.daas.cloneprep.common.util.Util.getParentVmFolderName();
            break;
      }
      Assert.notNull(folderName, "Failed to get folder name for folder type: " + type.name());
      return folderName;
   }

   /**
    * If the folder already exists, its moid is stored in the matching field right away and null is
    * returned instead of a link. Otherwise a CreateFolderAction is returned whose post-execute
    * callback stores the new folder's moid in that field. Either way, the field is set before the
    * later protect and clone callbacks read it, provided the links run in order.
    */
   private ActionLink constructCreateFolderAction(final InternalVmType type) throws CPException
   {
      Assert.notNull(type, "InternalVmType is null");

      String folderName = getFolderNameByType(type);
      String folderMoId = getFolderMoIdByName(folderName);
      if (folderMoId == null) {
         final CreateFolderAction createInternalTeamplateFolderAction=
            new CreateFolderAction(this,
                                   vcConnection,
                                   sourceVmMoId,
                                   type,
                                   rpMoid);

         ActionLink actionLink = new ActionLink(createInternalTeamplateFolderAction,
                                                null,
                                                new PostActionExecute () {
                                                   public void invoke(Action inheritAction) throws CPException {
                                                      // The result is read from the action that
                                                      // getEffectiveAction returns for the executed
                                                      // action, not directly from the captured instance.
                                                      CreateFolderAction effectiveAction= (CreateFolderAction) createInternalTeamplateFolderAction
                                                              .getEffectiveAction(inheritAction);
                                                      String folderMoId= effectiveAction.getResultFolderMoId();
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
                                                      }
                                                   }
                                                   },
                                                null);
         return actionLink;
      } else {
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
         }
         return null;
      }
   }

   /**
    * Builds a clone link whose name and datastore are fixed now, while its source snapshot and
    * target folder are supplied when it runs. The post-execute callback records the new VM's moid
    * for the later links of the same type.
    */
   private ActionLink constructCreateVmAction(final InternalVmType type)
   {
      // The template name has its own generator, while replica and parent names are generated from
      // their own prefixes; the Assert rejects a null or empty result.
      String vmName = null;
      switch (type) {
         case INTERNAL_TEMPLATE:
            vmName = com.vmware.daas.cloneprep.common.util.Util.generateInternalTemplateName();
            break;
         case REPLICA:
            vmName = com.vmware.daas.cloneprep.common.util.Util.generateNameByPrefix(com.vmware.daas.cloneprep.common.util.Util.getReplicaVmPrefix());
            break;
         case PARENT:
            vmName = com.vmware.daas.cloneprep.common.util.Util.generateNameByPrefix(com.vmware.daas.cloneprep.common.util.Util.getParentVmPrefix());
            break;
      }
      Assert.that(StringUtils.isNotEmpty(vmName), "Internal Vm Proposed Name is missing.");

      Assert.notNullOrEmpty(dsMoids, "Datastore Moid is empty");
      // Only the first datastore is used; for example, with dsMoids of {ds-a, ds-b} every internal
      // VM is cloned onto ds-a.
      String datastoreMoId= dsMoids[0];
      Assert.notNull(datastoreMoId, "Parent Vm datastore MoId is missing.");
      Assert.notNull(unprimeSpec.computeSpec, "ComputSpec is null");

      // The clone uses createNewChildDiskBacking as the disk move option; the remaining arguments
      // are either null or the literals shown.
      final CreateCloneAction createCloneAction= new CreateCloneAction(this,
                                                        vcConnection,
                                                        vmName,
                                                        datastoreMoId,
                                                        rpMoid,
                                                        null,
                                                        com.vmware.daas.cloneprep.vcsubsystem.VirtualDisk.RelocateDiskMoveOptions.createNewChildDiskBacking,
                                                        null,
                                                        4,
                                                        null,
                                                        null,
                                                        null,
                                                        null,
                                                        null,
                                                        null);

      ActionLink actionLink = new ActionLink(createCloneAction,
                                             new PreActionExecute () {
                                                // The folder moid is read at run time, not when the
                                                // link is built, because for a newly created folder
                                                // the field is only filled by the create-folder
                                                // post-execute callback.
                                                public ActionInParam invoke() throws CPException {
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
                                                   }

                                                   // The clone source is the master VM at the snapshot
                                                   // moid resolved in the constructor, and the target
                                                   // is the folder of the matching type.
                                                   return new CreateCloneAction.ExecuteParam(sourceVmMoId,
                                                                                             sourceVmSnapshotMoId,
                                                                                             folderMoId,
                                                                                             null);
                                                }
                                             },
                                             new PostActionExecute () {
                                                // Stores the clone's moid in the field for its type
                                                // so that the snapshot, protect and destroy links
                                                // for that type can address the VM.
                                                public void invoke(Action inheritAction) throws CPException {
                                                   CreateCloneAction effectiveAction= (CreateCloneAction) createCloneAction
                                                                                            .getEffectiveAction(inheritAction);
                                                   String vmMoId= effectiveAction.getResultCloneVmMoId();
                                                   switch (type) {
                                                      case INTERNAL_TEMPLATE:
                                                         internalTemplateMoId = vmMoId;
                                                         break;
                                                      case REPLICA:
                                                         replicaVmMoId = vmMoId;
                                                         break;
                                                      case PARENT:
                                                         parentVmMoId = vmMoId;
                                                         break;
                                                   }
                                                }
             },
             null);
      return actionLink;
   }

   /**
    * Both string arguments are the literal "snapshot", so every internal VM gets an identically
    * labelled snapshot. There is no post-execute callback, so the snapshot's id is not recorded.
    */
   private ActionLink constructSnapshotAction(final InternalVmType type)
   {
      final CreateSnapshotAction createSnapshotAction=
         new CreateSnapshotAction(this,
                                  vcConnection,
                                  "snapshot",
                                  "snapshot",
                                  rpMoid);

      ActionLink actionLink = new ActionLink(createSnapshotAction,
                                             new PreActionExecute () {
                                                public ActionInParam invoke() throws CPException {
                                                   String vmMoId = null;
                                                   switch (type) {
                                                      case INTERNAL_TEMPLATE:
                                                         vmMoId = internalTemplateMoId;
                                                         break;
                                                      case REPLICA:
                                                         vmMoId = replicaVmMoId;
                                                         break;
                                                      case PARENT:
                                                         vmMoId = parentVmMoId;
                                                         break;
                                                   }

                                                   // The VM moid is resolved when the link runs; it is
                                                   // null if the clone for this type has not set it
                                                   // yet.
                                                   return new CreateSnapshotAction.ExecuteParam(vmMoId);
                                                }
                                             },
                                             null,
                                             null);
      return actionLink;
   }

   /**
    * Switches the FOLDER_DISABLED_METHODS set on one folder. The enable flag is fixed when the
    * link is built, while the folder moid is looked up when it runs.
    */
   private ActionLink constructProtectFolderAction(final InternalVmType type, final boolean enable)
   {
      final ToggleProtectEntityAction protectFolderAction =
         new ToggleProtectEntityAction(this,
                                       vcConnection,
                                       MoType.FOLDER,
                                       enable,
                                       VcConstants.FOLDER_DISABLED_METHODS,
                                       rpMoid);

      ActionLink actionLink = new ActionLink(protectFolderAction,
                                             new PreActionExecute () {
                                                public ActionInParam invoke() throws CPException {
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
                                                   }

                                                   // Folder toggles receive a ten-second TimeSpan,
                                                   // twice the five seconds given to the VM toggles.
                                                   return new ToggleProtectEntityAction.ExecuteParam(
                                                                                       folderMoId,
                                                                                       TimeSpan.fromSeconds(10));
                                                }
             },
             null,
             null);
      return actionLink;
   }

   /**
    * Picks the method set for the VM type; the switch has no default, so any other type passes
    * null to the action.
    */
   private ActionLink constructProtectVmAction(final InternalVmType type, final boolean enable)
   {
      String[] disabledMethods = null;
      switch (type) {
         case INTERNAL_TEMPLATE:
            disabledMethods = VcConstants.PROTECT_INTERNAL_TEMPLATE_DISABLED_METHODS;
            break;
         case REPLICA:
            disabledMethods = VcConstants.PROTECT_REPLICA_VM_DISABLED_METHODS;
            break;
         case PARENT:
            disabledMethods = VcConstants.PROTECT_PARENT_VM_DISABLED_METHODS;
            break;
      }
      final ToggleProtectEntityAction protectVmAction =
         new ToggleProtectEntityAction(this,
                                       vcConnection,
                                       MoType.VIRTUAL_MACHINE,
                                       enable,
                                       disabledMethods,
                                       rpMoid);

      ActionLink actionLink = new ActionLink(protectVmAction,
                                             new PreActionExecute () {
                                                public ActionInParam invoke() throws CPException {
                                                   String vmMoId = null;
                                                   switch (type) {
                                                      case INTERNAL_TEMPLATE:
                                                         vmMoId = internalTemplateMoId;
                                                         break;
                                                      case REPLICA:
                                                         vmMoId = replicaVmMoId;
                                                         break;
                                                      case PARENT:
                                                         vmMoId = parentVmMoId;
                                                         break;
                                                   }

                                                   // VM toggles receive a five-second TimeSpan, and the
                                                   // target is the clone moid recorded for the type.
                                                   return new ToggleProtectEntityAction.ExecuteParam(
                                                                                       vmMoId,
                                                                                       TimeSpan.fromSeconds(5));
                                                }
                                             },
                                             null,
                                             null);
      return actionLink;
   }

   /**
    * Destroys the clone for one type; its moid comes from the clone post-execute callback at run
    * time.
    */
   private ActionLink constructDestroyVmAction(final InternalVmType type)
   {
      final DestroyEntityAction deleteVmAction = new DestroyEntityAction(this, vcConnection, rpMoid);

      ActionLink actionLink = new ActionLink(deleteVmAction,
                                             new PreActionExecute () {
                                                public ActionInParam invoke() throws CPException {
                                                   String vmMoId = null;
                                                   switch (type) {
                                                      case INTERNAL_TEMPLATE:
                                                         vmMoId = internalTemplateMoId;
                                                         break;
                                                      case REPLICA:
                                                         vmMoId = replicaVmMoId;
                                                         break;
                                                      case PARENT:
                                                         vmMoId = parentVmMoId;
                                                         break;
                                                   }

                                                   return new DestroyEntityAction.ExecuteParam(vmMoId,
                                                                                               MoType.VIRTUAL_MACHINE);
                                                }
                                             },
                                             null,
                                             null);
      return actionLink;
   }

   /**
    * The folder moid may be one found during construction rather than one created here, so a
    * folder that already existed is destroyed as well at the end of the full cycle.
    */
   private ActionLink constructDestroyFolderAction(final InternalVmType type)
   {
      final DestroyEntityAction deleteFolderAction= new DestroyEntityAction(this, vcConnection, rpMoid);

      ActionLink actionLink = new ActionLink(deleteFolderAction, 
                                             new PreActionExecute () {
                                                public ActionInParam invoke() throws CPException {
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
                                                   }

                                                   // The folder is passed with MoType.FOLDER, while the
                                                   // VM destroy passes MoType.VIRTUAL_MACHINE to the
                                                   // same action class.
                                                   return new DestroyEntityAction.ExecuteParam(folderMoId,
                                                                                               MoType.FOLDER);
                                                }
                                             },
                                             null,
                                             null);
      return actionLink;
   }

}
