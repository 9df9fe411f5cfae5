/*
 * Builds, as one task, the chain of actions that makes one host's parent VM, and fills in each
 * action's input only when that action runs. The constructor picks the chain once: when the
 * modification spec names no VM and createParents is set, four linked actions clone, power on,
 * wait for and protect a new VM; otherwise a single no-op action. The replica VM and snapshot
 * arrive through the setters after construction and are read only inside the clone's pre-execute
 * callback. The clone's post-execute callback stores the new VM's moid in parentVmMoId, which the
 * three later actions read, so the links must run in the order added.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.CreateCloneAction;
import com.vmware.daas.cloneprep.action.NoOpAction;
import com.vmware.daas.cloneprep.action.PowerOnVmAction;
import com.vmware.daas.cloneprep.action.ToggleProtectEntityAction;
import com.vmware.daas.cloneprep.action.WaitForParentTemplateAction;
import com.vmware.daas.cloneprep.action.WaitForParentTemplateAction66;
import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PostActionExecute;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupUtil;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.ComputeOverrideSpec;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;
import com.vmware.daas.cloneprep.vapisubsystem.IVapiSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.vcsubsystem.VirtualDisk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Makes the parent VM of one host: a linked clone of the replica's snapshot on the host and the
 * replica's datastore, powered on until it has frozen, then protected. The replica and its
 * snapshot are handed in once the replica task has run. A parent that exists already, or one
 * that is not to be made, needs nothing.
 */
public class PrepareParentTemplateTask extends Task {
   private static final CPLogger logger = new CPLogger(PrepareParentTemplateTask.class);

   private final IVcConnection vcConnection;
   private final IVapiSubsystem vapiSubsystem;
   /**
    * The priming spec supplies the compute spec, the clone profile and the network specs used when
    * the clone is built.
    */
   private final ResourcePrimingSpec primeSpec;
   private final InternalVmViewGenerator.ProposedInternalVmView.ProposedInternalVmSpec parentSpec;
   private final ComputeOverrideSpec overrideSpec;
   private final DebugSettingHelper debugSetting;
   /**
    * Resource pool of the compute spec: the clone is placed in it, and the parent folder is looked
    * up under it.
    */
   private final String rpMoid;
   /**
    * Generated once per task from the parent prefix, so the clone and the power-on action share
    * the same name.
    */
   private final String parentVmName;

   /**
    * Null until the replica task hands it in; the clone's pre-execute asserts it is set.
    */
   private CPVirtualMachine replicaVm;
   private String replicaVmSnapshot;
   /**
    * Starts as the moid of an existing parent taken from the modification spec, or null when there
    * is none. The clone's post-execute overwrites it with the new VM's moid, and the power-on,
    * wait and protect steps read it at run time.
    */
   private String parentVmMoId;

   /**
    * vapiSubsystem and overrideSpec may be null; every other argument is asserted non-null, so a
    * missing one throws before any action is built. With overrideSpec null, the clone gets null
    * for its CPU, memory and cores-per-socket values.
    */
   public PrepareParentTemplateTask(final Request request, final IVcConnection vcConnection,
                                    final IVapiSubsystem vapiSubsystem, final ResourcePrimingSpec primeSpec,
                                    final InternalVmViewGenerator.ProposedInternalVmView.ProposedInternalVmSpec parentSpec,
                                    final ComputeOverrideSpec overrideSpec, final DebugSettingHelper debugSetting,
                                    final boolean createParents) throws CPException {
      super(request);
      Assert.notNull(vcConnection, "vcConnection is null");
      Assert.notNull(primeSpec, "PrimeSpec is null");
      Assert.notNull(primeSpec.computeSpec, "ComputSpec is null");
      Assert.notNull(parentSpec, "ProposedInternalVmSpec for parent VM is null");
      Assert.notNull(parentSpec.modSpec, "Proposed parent is missing its modification spec");
      Assert.notNull(debugSetting, "debugSetting is null");

      this.vcConnection = vcConnection;
      this.vapiSubsystem = vapiSubsystem;
      this.primeSpec = primeSpec;
      this.parentSpec = parentSpec;
      this.overrideSpec = overrideSpec;
      this.debugSetting = debugSetting;
      this.rpMoid = primeSpec.computeSpec.resourcePoolMoId;
      this.parentVmMoId = parentSpec.modSpec.getVmMoid();
      this.parentVmName = Util.generateNameByPrefix(Util.getParentVmPrefix());

      List<ActionLink> links = new ArrayList<>();
      // Example: a modification spec that already names a VM, or createParents false, gives only
      // the no-op link, so no clone is attempted.
      if (this.parentVmMoId == null && createParents) {
         links.add(constructParentVmCreation());
         links.add(constructPowerOnParent());
         links.add(constructWaitForParent());
         links.add(constructProtectParent());
      } else {
         links.add(NoOpAction.constructSimpleNoOpAction(this));
      }
      // The total shares below are summed over getActions(), so the links must be added first.
      addActionLinks(links);

      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), getClass().getSimpleName());
      taskDo.setTotalShares(Util.getTotalShares(getActions()));
      setTaskState(taskDo);
   }

   public void setReplicaVm(final CPVirtualMachine replicaVm) {
      this.replicaVm = replicaVm;
   }

   public void setReplicaVmSnapshot(final String replicaVmSnapshot) {
      this.replicaVmSnapshot = replicaVmSnapshot;
   }

   /**
    * Builds a clone on the placement spec's host and datastore in the task's resource pool. New
    * child disk backing ties its disks to the replica snapshot. The source VM, the snapshot and
    * the folder are supplied only when the action runs.
    */
   private ActionLink constructParentVmCreation() throws CPException {
      final InternalVmViewGenerator.ProposedInternalVmView.InternalVmPlacementSpec placement = parentSpec.placementSpec;
      Assert.notNull(placement, "Parent VM placement spec is null");
      // A coresPerSocket of zero or less is passed as null, while numCPU and memoryInMB are passed
      // as given. For example, coresPerSocket 0 gives null, and 2 gives 2.
      final CreateCloneAction cloneAction = new CreateCloneAction(
            this, vcConnection, parentVmName,
            placement.getDatastoreMoid(), rpMoid, placement.getHostMoid(),
            VirtualDisk.RelocateDiskMoveOptions.createNewChildDiskBacking,
            null, -1,
            primeSpec.cloneProfileId, primeSpec.cloneProfileId,
            overrideSpec == null ? null : overrideSpec.numCPU,
            overrideSpec == null ? null : overrideSpec.memoryInMB,
            overrideSpec == null || overrideSpec.coresPerSocket <= 0 ? null : overrideSpec.coresPerSocket,
            Util.getNicNetworkMoIdsMap(primeSpec.networkSpecs));

      return new ActionLink(cloneAction, new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            // This runs just before the clone executes, after the replica task has set both
            // values; if either is unset, the assertion fails the action.
            Assert.notNull(replicaVm, "The replica VM of the parent is not known");
            Assert.notNull(replicaVmSnapshot, "The replica VM snapshot of the parent is not known");
            // Starts from the common seed and marks the clone as a parent, not an IT or replica
            // VM, with its customization state pending.
            Map<VcConstants.ExtraConfigKey, String> xconfig = VcUtil.seedClonePrepExtraConfig();
            xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_IT, "0");
            xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_REPLICA, "0");
            xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_PARENT, "1");
            xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_PARENT_CUSTOMIZE_STATE,
                  VcConstants.GUEST_CUSTOMIZATION_STATE.pending.name());
            // The master VM properties for a parent, taken from the priming spec, go into the
            // extra config in flattened form.
            InternalVmLookupUtil.MasterVmProperties masterProps = InternalVmLookupUtil.getMasterVmProperties(
                  vcConnection, InternalVmLookupUtil.fromPrimingSpec(primeSpec), InternalVmType.PARENT);
            xconfig.put(VcConstants.ExtraConfigKey.CP_MASTER_META_DATA, masterProps.flattenBasic());
            // For NA the debug key is left out of the extra config entirely.
            if (debugSetting.getEffectiveInput() != VcConstants.INTERNAL_VM_DEBUG_STATE.NA) {
               xconfig.put(VcConstants.ExtraConfigKey.INTERNAL_VM_DEBUG_STATE, debugSetting.getEffectiveInput().name());
            }
            // The folder is looked up by name under the resource pool each time the action runs. A
            // missing folder fails the step before any clone is issued.
            CPFolder folder = vcConnection.getFolderForRPByName(Util.getParentVmFolderName(), rpMoid);
            Assert.notNull(folder, "Parent VM folder is missing");
            return new CreateCloneAction.ExecuteParam(replicaVm.getMoid(), replicaVmSnapshot, folder.getMoid(), xconfig);
         }
      }, new PostActionExecute() {
         @Override
         public void invoke(final Action inheritAction) throws CPException {
            // The moid is read from the action that getEffectiveAction returns for inheritAction,
            // and it replaces parentVmMoId for the later steps.
            CreateCloneAction effective = (CreateCloneAction) cloneAction.getEffectiveAction(inheritAction);
            parentVmMoId = effective.getResultCloneVmMoId();
            logger.info("Created parent vm {} on host {}", parentVmMoId, parentSpec.placementSpec.getHostMoid());
         }
      }, null);
   }

   /**
    * The moid is read when the step runs, not when the link is built, because only the clone step
    * sets parentVmMoId.
    */
   private ActionLink constructPowerOnParent() {
      PowerOnVmAction powerOn = new PowerOnVmAction(this, vcConnection, parentVmName, false, null);
      return new ActionLink(powerOn, new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            return new PowerOnVmAction.ExecuteParam(parentVmMoId);
         }
      }, null, null);
   }

   private ActionLink constructWaitForParent() {
      // The wait is done through WaitForParentTemplateAction66; its input also takes parentVmMoId
      // at run time.
      WaitForParentTemplateAction wait = new WaitForParentTemplateAction66(this, vcConnection, null);
      return new ActionLink(wait, new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            return new WaitForParentTemplateAction.ExecuteParam(parentVmMoId);
         }
      }, null, null);
   }

   /**
    * Protects the parent VM, disabling the methods listed in PROTECT_PARENT_VM_DISABLED_METHODS.
    * Its run-time input pairs parentVmMoId with a ten-second time span.
    */
   private ActionLink constructProtectParent() {
      ToggleProtectEntityAction protect = new ToggleProtectEntityAction(this, vcConnection, MoType.VIRTUAL_MACHINE,
            false, VcConstants.PROTECT_PARENT_VM_DISABLED_METHODS, null);
      return new ActionLink(protect, new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            return new ToggleProtectEntityAction.ExecuteParam(parentVmMoId, TimeSpan.fromSeconds(10));
         }
      }, null, null);
   }
}
