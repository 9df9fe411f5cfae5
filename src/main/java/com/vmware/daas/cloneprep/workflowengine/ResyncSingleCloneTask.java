/*
 * Plans the resync of one existing clone as an ordered list of action links, all chosen while the
 * task is constructed. The constructor finds any leftover surrogate VM and the current recompose
 * VM, merges the shared and per-clone advanced config, and derives feature and disk flags. It then
 * asks a factory for one builder strategy: ActionLinkBuilder66, ActionLinkBuilderLC, or its
 * ActionLinkBuilderFR subclass. Each link's pre-action reads its inputs only when the link runs,
 * so later links see values that earlier links' post-actions store, such as surrogateCloneMoId and
 * surrogateClone. The replica VM, clone datastore, parent VM and host given through the setters
 * are read by those pre-actions, so they must be set before the links execute.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.AddDynamicDirectPathDeviceAction;
import com.vmware.daas.cloneprep.action.AddPersistentDiskAction;
import com.vmware.daas.cloneprep.action.AddVgpuDeviceAction;
import com.vmware.daas.cloneprep.action.AddVtpmDeviceAction;
import com.vmware.daas.cloneprep.action.AttachDiskAction;
import com.vmware.daas.cloneprep.action.CheckKMServerAction;
import com.vmware.daas.cloneprep.action.CopyDiskAction;
import com.vmware.daas.cloneprep.action.CreateDesktopAction;
import com.vmware.daas.cloneprep.action.CreateFolderOnDatastoreAction;
import com.vmware.daas.cloneprep.action.CreateForkCloneAction60;
import com.vmware.daas.cloneprep.action.CreateInstantCloneAction;
import com.vmware.daas.cloneprep.action.CreateLinkedCloneAction;
import com.vmware.daas.cloneprep.action.CreateSnapshotAction;
import com.vmware.daas.cloneprep.action.CustomizeVmAction;
import com.vmware.daas.cloneprep.action.DestroyEntityAction;
import com.vmware.daas.cloneprep.action.DetachDiskAction;
import com.vmware.daas.cloneprep.action.MoveDiskAction;
import com.vmware.daas.cloneprep.action.MoveVmFolderAction;
import com.vmware.daas.cloneprep.action.PowerOnVmAction;
import com.vmware.daas.cloneprep.action.PromoteDisksAction;
import com.vmware.daas.cloneprep.action.ReconfigNetworkAction;
import com.vmware.daas.cloneprep.action.ReconfigRecomposeCloneAction;
import com.vmware.daas.cloneprep.action.ReconfigSurrogateCloneAction;
import com.vmware.daas.cloneprep.action.ReconfigSurrogateCloneAction66;
import com.vmware.daas.cloneprep.action.RemoveAllSnapshotAction;
import com.vmware.daas.cloneprep.action.ResetAdDomainAction;
import com.vmware.daas.cloneprep.action.RevertToSnapshotAction;
import com.vmware.daas.cloneprep.action.ShutdownVmAction;
import com.vmware.daas.cloneprep.action.UpdateExtraConfigAction;
import com.vmware.daas.cloneprep.action.WaitForCloneCustomizationAction;
import com.vmware.daas.cloneprep.action.WaitThenPowerOffCloneAction;
import com.vmware.daas.cloneprep.ad.AdOperation;
import com.vmware.daas.cloneprep.cache.CPDatastore;
import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPHost;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcObjectNotFoundException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVirtualDiskException;
import com.vmware.daas.cloneprep.common.ClonePrepContext;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PostActionExecute;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.PersistentDiskMetadataParser;
import com.vmware.daas.cloneprep.common.util.SysprepUtil;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.common.util.VGpuUtil;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.internalvm.InternalVmCustomizationType;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupUtil;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.AdConfig;
import com.vmware.daas.cloneprep.service.CloneResyncSpec;
import com.vmware.daas.cloneprep.service.ComputeOverrideSpec;
import com.vmware.daas.cloneprep.service.DiskInfo;
import com.vmware.daas.cloneprep.service.ExistingDiskSpec;
import com.vmware.daas.cloneprep.service.Feature;
import com.vmware.daas.cloneprep.service.PersistentDiskActionSpec;
import com.vmware.daas.cloneprep.service.ProvisioningDiskSpec;
import com.vmware.daas.cloneprep.service.SingleCloneResyncSpec;
import com.vmware.daas.cloneprep.vcsubsystem.GuestInfo;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.SnapshotTree;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.vcsubsystem.VirtualDisk;
import com.vmware.daas.vimclient.VcVersion;
import com.vmware.vim25hic.VirtualDevice;
import com.vmware.vim25hic.VirtualDeviceBackingInfo;
import com.vmware.vim25hic.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25hic.VirtualEthernetCard;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class ResyncSingleCloneTask extends SingleCloneTask implements ActionListGenerator {
   private static final CPLogger logger = new CPLogger(ResyncSingleCloneTask.class);
   private final IVcConnection vcConnection;
   private final CloneResyncSpec resyncSpec;
   private final SingleCloneResyncSpec singleResyncSpec;
   /**
    * Per-clone disk instructions, which may be null. The three disk flags are computed from it
    * once in the constructor, and attachPersistentDiskWorkflow rewrites the provisioning spec
    * inside it in place.
    */
   private final PersistentDiskActionSpec diskActionSpec;
   /**
    * Chooses both how the surrogate and recompose VMs are looked up and which builder family the
    * factory returns; it is kept as given and never recomputed.
    */
   private final boolean isLC;

   private CPDatastore datastore;
   private CPHost selectedHost;
   private CPVirtualMachine replicaVm;
   private CPVirtualMachine parentVm;
   private String computerAcctPassword;
   private String passwordChecksum;
   /**
    * Surrogate VM left by an earlier attempt, found in the constructor. It is set to null by the
    * destroy post-action once VC confirms the delete, and shutdownSurrogateClone reads its moid
    * through this field rather than through the builder's copy.
    */
   private CPVirtualMachine surrogate;
   private String surrogateCloneMoId;
   /**
    * Set to true only in the constructor, when a surrogate from an earlier attempt is found.
    */
   private boolean staleSurrogate = false;
   private String resyncFolderMoId;
   /**
    * For isLC this equals resyncFolderMoId; otherwise it is the folder from the resync spec. Both
    * the surrogate lookup and the new surrogate's placement use it.
    */
   private String surrogateFolderMoId;
   /**
    * The clone being resynced, or null when no VM with the clone UUID is found. When it is null,
    * no ResyncPreservedData is built and steps that need it are skipped or fail their assertions.
    */
   private CPVirtualMachine recomposeVm;
   private Map<String, Set<String>> nicNetworkMoIdsMap;
   private String rpMoid;
   private boolean waitCustomization;
   /**
    * Merged advanced config, or null. Keys read from it include the vGPU and vTPM switches, the
    * vGPU profile id, the shutdown wait timeout and the PCI passthrough persistence switch.
    */
   private Map<String, String> advConfig;
   /**
    * Extra-config entries taken from the recompose clone's preserved data in
    * ActionLinkBuilder.build. They are handed to ReconfigSurrogateCloneAction and stay null when
    * there is no recompose clone.
    */
   private Map<VcConstants.ExtraConfigKey, String> configMap;
   /**
    * Cleared by isDestroySurrogateRequired when an existing surrogate already points at the new
    * image. ActionLinkBuilder60.reconfigSurrogate then passes advConfig to the reconfig action
    * instead of null.
    */
   private boolean isFirstResync = true;

   /**
    * fullLinks and filter are passed unchanged into power-on parameters; host is used only by
    * ActionLinkBuilderFR.activateClone.
    */
   private List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> fullLinks;
   private InternalVmViewGenerator.LinkFilter filter;
   private String host;


   private boolean isVgpuEnabled;

   private boolean isHotplugFlipped;

   private boolean isVtpmEnabled;

   private boolean isSysprep;

   private boolean isSysprepDomainJoinEnabled;

   /**
    * Set once in the constructor from diskActionSpec. They feed the builders, the agent
    * customization flags and isLcFastRefreshCandidate, which refuses fast refresh when any of them
    * is set.
    */
   private boolean isResyncDiskPresent, isDetachDiskPresent, isAttachDiskPresent;

   private String archiveFolder;

   private String archiveDatastoreMoid;

   private String archiveUserName;

   /**
    * Assigned in build before the builder produces its links, so isFastRefresh already answers
    * correctly while links are being built.
    */
   private ActionLinkBuilder builder;

   /**
    * Comma-joined persistent disk metadata. It is seeded from the recompose clone, trimmed by the
    * detach post-action, extended by the attach post-action, and finally written to the surrogate
    * by the agent integration update link.
    */
   private String persistentDisksMetadata;

   /**
    * Returns the disks of the VM whose backing file name equals a diskName in resyncDiskSpec. Only
    * flat ver2 backings are considered. No spec or no disks give an empty array. A VC lookup
    * failure gives null when disks were requested, else an empty array.
    */
   private static VirtualDevice[] getCloneResyncDisksForVm(IVcConnection vcConnection, String vmMoid,
                                                           PersistentDiskActionSpec diskActionSpec) {
      // Holds only names, so matching is by file name alone and a null spec leaves the set empty.
      // With an empty set no device can match, and the method returns an empty array.
      Set<String> disksToResync = new HashSet<>();
      if (diskActionSpec != null && diskActionSpec.resyncDiskSpec != null) {
         for (ExistingDiskSpec diskSpec : diskActionSpec.resyncDiskSpec) {
            if (diskSpec != null && diskSpec.existingDiskInfo != null) {
               disksToResync.add(diskSpec.existingDiskInfo.diskName);
            }
         }
      }
      List<VirtualDevice> devices = new ArrayList<>();
      try {
         VirtualDevice[] devicesArr = vcConnection.getAllDisksForVm(vmMoid);
         if (devicesArr == null || devicesArr.length == 0) {
            logger.debug("No virtual disks were found for VM {}", new Object[] { vmMoid });
            return new VirtualDevice[0];
         }
         for (VirtualDevice device : devicesArr) {
            VirtualDeviceBackingInfo diskBacking = device.getBacking();
            if (diskBacking instanceof VirtualDiskFlatVer2BackingInfo) {
               String diskPath = ((VirtualDiskFlatVer2BackingInfo)diskBacking).getFileName();
               // Keeps the text after the last '/'; for example, "[ds1] vm/user.vmdk" gives
               // "user.vmdk". A path without '/' has lastIndexOf -1, so the whole path is used.
               String diskName = diskPath.substring(diskPath.lastIndexOf("/") + 1);
               if (disksToResync.contains(diskName)) {
                  devices.add(device);
               }
            }
         }
      } catch (CPVcSubsystemException|CPVcException|CPVirtualDiskException e) {
         logger.debug("Failed to retrieve disks for VM with moid {}", new Object[] { vmMoid });
         // A null result makes ResyncPreservedData.fromRecomposeClone throw, so a failed disk
         // lookup aborts the plan only when some disks were requested for resync.
         if (!disksToResync.isEmpty()) {
            return null;
         }
      }
      return devices.<VirtualDevice>toArray(new VirtualDevice[devices.size()]);
   }

   /**
    * Returns null when no surrogate folder is known. Without isLC, the surrogate is the VM
    * carrying the clone UUID, provided it is marked as a surrogate. With isLC, internal
    * RESYNC_SURROGATE VMs in the folder that belong to this ClonePrep instance are searched
    * instead.
    */
   public static CPVirtualMachine getSurrogate(IVcConnection vcConnection, String recomposeCloneUuid, String surrogateFolderMoId, boolean isLC) throws CPException {
      if (surrogateFolderMoId == null) {
         return null;
      }
      if (!isLC) {
         CPVirtualMachine possibleSurrogate = vcConnection.getVirtualMachineByCloneUUID(recomposeCloneUuid);
         if (possibleSurrogate != null && possibleSurrogate.isSurrogateClone()) {
            logger.info("Found a surrogate VM :" + possibleSurrogate.getName());
            return possibleSurrogate;
         }
         return null;
      }

      List<CPVirtualMachine> surrogates = vcConnection.getMatchingInternalVirtualMachines(surrogateFolderMoId, InternalVmType.RESYNC_SURROGATE, ClonePrepContext.get().getClonePrepUuid());
      if (surrogates == null || surrogates.isEmpty()) {
         return null;
      }


      // VMs are checked in the order returned; each one matches either by name or by clone UUID,
      // and the first match wins. For example, a surrogate named after the clone UUID matches on
      // the first test.
      for (CPVirtualMachine vm : surrogates) {
         if (recomposeCloneUuid.equals(vm.getName())) {
            return vm;
         }
         if (recomposeCloneUuid.equals(vm.getCloneUuid())) {
            logger.info("Found a surrogate VM :" + vm.getName() + " that appears to have gone through reconfig but did not get moved to target folder");
            return vm;
         }
      }
      return null;
   }



   public static CPVirtualMachine getRecomposeClone(IVcConnection vcConnection, String recomposeCloneUuid, String surrogateFolderMoId, boolean isLC) throws CPException {
      CPVirtualMachine vm;
      if (! isLC) {
         vm = getRecomposeClone66(vcConnection, recomposeCloneUuid, surrogateFolderMoId);
      } else {
         vm = getRecomposeCloneNonGen3(vcConnection, recomposeCloneUuid, surrogateFolderMoId);
      }
      return vm;
   }

   /**
    * A VM with the clone UUID that sits in the surrogate folder is treated as absent and gives
    * null. A not-found exception from the lookup also gives null rather than failing construction.
    */
   private static CPVirtualMachine getRecomposeCloneNonGen3(IVcConnection vcConnection, String recomposeCloneUuid, String surrogateFolderMoId) throws CPException {
      try {
         CPVirtualMachine vm = vcConnection.getVirtualMachineByCloneUUID(recomposeCloneUuid);
         if (vm != null && vm.getParent().equals(surrogateFolderMoId)) {
            return null;
         }
         return vm;
      } catch (CPVcObjectNotFoundException e) {
         logger.warn("Looking up Recompose clone based on clone UUID: " + recomposeCloneUuid +
                 " failed. Assuming non-existing.");
         return null;
      }
   }

   /**
    * When the UUID finds nothing, or finds a surrogate in the surrogate folder, the lookup is
    * retried with '$' appended, so "abc" becomes "abc$". The second lookup's result is returned as
    * is, including null.
    */
   private static CPVirtualMachine getRecomposeClone66(IVcConnection vcConnection, String recomposeCloneUuid, String surrogateFolderMoId) throws CPException {
      try {
         CPVirtualMachine vm = vcConnection.getVirtualMachineByCloneUUID(recomposeCloneUuid);
         if (vm != null) {
            // Avoid finding surrogate first
            if (vm.getParent().equals(surrogateFolderMoId) && vm.isSurrogateClone()) {
               vm = vcConnection.getVirtualMachineByCloneUUID(recomposeCloneUuid + '$');
            }
         } else {
            vm = vcConnection.getVirtualMachineByCloneUUID(recomposeCloneUuid + '$');
         }
         return vm;
      } catch (CPVcObjectNotFoundException e) {
         logger.warn("Looking up Recompose clone based on clone UUID: " + recomposeCloneUuid +
                 " failed. Assuming non-existing.");
         return null;
      }
   }

   /**
    * The steps run in order because each feeds the next. Folders and the surrogate and recompose
    * lookups come first, then the merged config and the flags derived from it, then link building,
    * which reads all of them. Only then are the lock and the share count set, because the count
    * depends on the built actions.
    */
   public ResyncSingleCloneTask(Request request, IVcConnection vcConnection, CloneResyncSpec resyncSpec,
                                SingleCloneResyncSpec singleCloneResyncSpec, boolean isLC) throws CPException {
      super(request, singleCloneResyncSpec.cloneUUID);
      Assert.notNull(resyncSpec, "CloneResyncSpec is null");
      Assert.notNull(singleCloneResyncSpec, "SingleCloneResyncSpec is null");
      Assert.notNull(vcConnection, "vcConnection is null");
      this.vcConnection = vcConnection;
      this.resyncSpec = resyncSpec;
      this.singleResyncSpec = singleCloneResyncSpec;
      this.diskActionSpec = singleCloneResyncSpec.diskActionSpec;
      this.isLC = isLC;
      this.rpMoid = resyncSpec.computeSpec.resourcePoolMoId;
      this.waitCustomization = resyncSpec.waitForCustomization;
      // The resync folder is resolved from the resource pool. It is the surrogate folder for isLC
      // and is where ActionLinkBuilder66 moves the recompose clone.
      this.resyncFolderMoId = Util.getResyncFolderMoId(vcConnection, this.rpMoid);
      this.nicNetworkMoIdsMap = Util.getNicNetworkMoIdsMap(resyncSpec.networkSpecs);
      if (!this.isLC) {
         this.surrogateFolderMoId = resyncSpec.folderMoid;
      } else {
         this.surrogateFolderMoId = this.resyncFolderMoId;
      }
      this.surrogate = getSurrogate(vcConnection, singleCloneResyncSpec.cloneUUID, this.surrogateFolderMoId, this.isLC);
      if (this.surrogate != null) {
         this.surrogateCloneMoId = this.surrogate.getMoid();
         this.staleSurrogate = true;
      }
      this.recomposeVm = getRecomposeClone(vcConnection, singleCloneResyncSpec.cloneUUID, this.surrogateFolderMoId, this.isLC);
      if (this.recomposeVm == null)
         logger.info("Attempting to resync clone " + this.singleResyncSpec.cloneUUID + " but the recompose VM is not found.");
      // Both sources may be null. The merged map may also be null, which is why every advConfig
      // reader checks for null first.
      this.advConfig = Util.mergeMaps((resyncSpec.advancedConfig == null) ? null : resyncSpec.advancedConfig.configMap, (singleCloneResyncSpec.advConfig == null) ? null : singleCloneResyncSpec.advConfig.configMap);

      // Boolean.valueOf yields true only for "true", ignoring case. A missing key therefore leaves
      // vGPU disabled, and isVgpuEnabled keeps its default of false whenever advConfig is null.
      if (this.advConfig != null) {
         String isvGpuEnabled = this.advConfig.get("cloneprep.vgpu.enabled");
         this.isVgpuEnabled = Boolean.valueOf(isvGpuEnabled);
      }

      this.isHotplugFlipped = Util.isHotplugFlipped(this.advConfig);

      this.isVtpmEnabled = isVtpmEnabled(this.vcConnection.getVcVersion());

      // These must be known before build runs, because isLcFastRefreshCandidate and the builders'
      // doWork methods branch on them.
      this.isResyncDiskPresent = isResyncDisksPresent();
      this.isDetachDiskPresent = isDetachDiskPresent();
      this.isAttachDiskPresent = isAttachDiskPresent();
      this.isSysprep = "sysprep".equalsIgnoreCase(resyncSpec.newMasterVmSpec.customizationType);
      this.isSysprepDomainJoinEnabled = SysprepUtil.isSysprepDomainJoinEnabled(resyncSpec.guestCustSpec);
      // An archive request must name both the datastore and the user; either being null fails
      // construction. archiveCloneWorkflow later uses both to build the archive folder name.
      if (singleCloneResyncSpec.cloneArchiveSpec != null) {
         this.archiveDatastoreMoid = singleCloneResyncSpec.cloneArchiveSpec.archiveDS;
         Assert.notNull(this.archiveDatastoreMoid, "Archive Datastore MoId is null in CloneArchiveSpec.");
         this.archiveUserName = singleCloneResyncSpec.cloneArchiveSpec.userName;
         Assert.notNull(this.archiveUserName, "Archive Username is null in CloneArchiveSpec.");
      }
      // Builds the whole link list now, so every flag and VM reference above must already be set.
      addActionLinks(build(this.vcConnection.getVcVersion()));
      setInterTaskLock(getResyncSingleCloneLock(singleCloneResyncSpec.cloneUUID));
      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), getClass().getSimpleName());
      // Total shares are counted from the actions just added, so they must be set after
      // addActionLinks.
      taskDo.setTotalShares(Util.getTotalShares(getActions()));
      setTaskState((TaskStateDo)taskDo);
   }

   /**
    * True only when "cloneprep.vtpm.enabled" is "true", ignoring case; a null advConfig gives
    * false.
    */
   private boolean isVtpmEnabled(VcVersion vcVersion) {
      if (this.advConfig == null) {
         return false;
      }
      return Boolean.valueOf(this.advConfig.get("cloneprep.vtpm.enabled")).booleanValue();
   }

   /**
    * Returns null unless vGPU is enabled. When enabled, a missing "cloneprep.vgpu.profile.id" key
    * also gives null.
    */
   private String getVgpuProfileId() {
      if (!isVgpuEnabled)
         return null;

      String vgpuProfieId = this.advConfig.get("cloneprep.vgpu.profile.id");
      return vgpuProfieId;
   }

   public void setParentVm(CPVirtualMachine vm) {
      Assert.notNull(vm, "Parent Vm is null");
      this.parentVm = vm;
   }

   public void setSelectedHost(CPHost host) {
      Assert.notNull(host, "Selected host is null");
      this.selectedHost = host;
   }

   public void setReplicaVm(CPVirtualMachine vm) {
      Assert.notNull(vm, "Replica Vm is null");
      this.replicaVm = vm;
   }

   public void setCloneDatastore(CPDatastore ds) {
      Assert.notNull(ds, "Clone Datastore is null");
      this.datastore = ds;
   }

   public void setFullLinks(List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> fullLinks) {
      this.fullLinks = fullLinks;
   }

   public void setFilter(InternalVmViewGenerator.LinkFilter filter) {
      this.filter = filter;
   }

   public void setHost(String host) {
      this.host = host;
   }

   /**
    * Any difference means a fresh surrogate or full resync is needed. The method compares master
    * UUID, snapshot id, customization type, customization spec name (except under sysprep domain
    * join) and compute settings. It also returns true when the replica is null or any CPException
    * occurs. For example, a replica built from snapshot "2" with a new snapshotId of "3" returns
    * true at the snapshot check.
    */
   private boolean isImageChanged(CPVirtualMachine replicaVm) {
      Assert.notNull(this.resyncSpec.newMasterVmSpec, "New master vm spec should not be null.");
      if (replicaVm == null) {
         // if we couldn't find the replica vm, kick a resync
         return true;
      }
      try {
         InternalVmLookupUtil.MasterVmProperties replicaMasterVmCoreProps = InternalVmLookupUtil.parseMasterVmCoreProperties(replicaVm.getMasterMetaData());
         String rMasterUuid = replicaMasterVmCoreProps.getMasterUuid();
         String newMasterUuid = this.resyncSpec.newMasterVmSpec.vmInstanceUuid;
         // When the spec lacks the master's instance UUID, the master is read by moid. If the
         // cached VM has no UUID, it is re-read into the cache synchronously before use.
         if (StringUtils.isBlank(newMasterUuid)) {
            CPVirtualMachine masterVm = this.vcConnection.getVirtualMachineByMoid(this.resyncSpec.newMasterVmSpec.vmMoId);
            if (masterVm == null) {
               throw new CPException("ResyncSpec does not contain vmInstanceUuid,and failed to retrieve master VM with moid: " + this.resyncSpec.newMasterVmSpec.vmMoId);
            }
            if (StringUtils.isBlank(masterVm.getInstanceUuid())) {
               masterVm = this.vcConnection.addVmsToCacheSync(this.resyncSpec.newMasterVmSpec.vmMoId);
            }
            newMasterUuid = masterVm.getInstanceUuid();
         }
         if (!newMasterUuid.equals(rMasterUuid)) {
            return true;
         }
         String rSsid = replicaMasterVmCoreProps.getSnapshotId();
         String newSsid = this.resyncSpec.newMasterVmSpec.snapshotId;
         if (!newSsid.equals(rSsid)) {
            return true;
         }
         InternalVmCustomizationType rCustType = replicaMasterVmCoreProps.getCustomizationType();
         InternalVmCustomizationType newCustType = InternalVmCustomizationType.determineCustomizationType(this.resyncSpec);
         if (!newCustType.equals(rCustType)) {
            logger.debug("VM {} customization type changed from {} to {}", new Object[] { getCloneName(), rCustType, newCustType });
            return true;
         }
         String specName = null;
         String newSpecName = null;
         // Under sysprep domain join the spec name is not compared here; isCloneConfigChanged
         // compares it against the recompose VM instead.
         if (! this.isSysprepDomainJoinEnabled) {
            specName = replicaMasterVmCoreProps.getSpecName();
            newSpecName = this.resyncSpec.newMasterVmSpec.customizationSpecName;
            if (! Objects.equals(newSpecName, specName)) {
               return true;
            }
         }

         if (! isComputeSpecSame(replicaVm)) {
            return true;
         }
         return false;
      } catch (CPException e) {
         logger.debug("Failed to verify if image is changed for resync on clone {}. Error: {}", new Object[] { getCloneName(), e.getMessage() });
         return true;
      }
   }

   private boolean isCloneConfigChanged() {
      if (this.isSysprepDomainJoinEnabled) {
         return isVMCustomizationSpecChanged();
      }
      return false;
   }

   /**
    * Returns true, meaning changed, when the recompose VM's spec cannot be read or is null. An
    * exception from a null recomposeVm is caught the same way. It returns false only when that
    * spec equals the new master spec's customizationSpecName.
    */
   private boolean isVMCustomizationSpecChanged() {
      String recomposeCustSpec = null;
      try {
         recomposeCustSpec = this.recomposeVm.getVmCustSpec();
         Assert.notNull(recomposeCustSpec, "VM Customization Spec is NULL");
      } catch (Exception e) {
         logger.warn("Failed to compare VM Customization Spec for resync on clone {}. Error: {}", new Object[] { getCloneName(), e.getMessage() });
         logger.debug("Failed to compare VM Customization Spec for resync on clone {}.", getCloneName(), e);
         return true;
      }
      if (this.resyncSpec.newMasterVmSpec != null && recomposeCustSpec.equals(this.resyncSpec.newMasterVmSpec.customizationSpecName)) {
         return false;
      }
      return true;
   }

   /**
    * Determines if the compute spec changed between the snapshot linked
    * to the master vm in  the replica vm and the new snapshot in master.
    * @param replicaVm clone with snapshot of the older master vm
    * @return true if compute specs are the same; false otherwise
    * @throws CPException
    */
   private boolean isComputeSpecSame(CPVirtualMachine replicaVm) throws CPException {
      InternalVmLookupUtil.MasterVmProperties replicaMasterVmExtProps = InternalVmLookupUtil.parseMasterVmExtendedProperties(replicaVm);

      int rCPU = Integer.parseInt(replicaMasterVmExtProps.getCPU());
      int rRAM = Integer.parseInt(replicaMasterVmExtProps.getRAMInMB());
      int rCores = Integer.parseInt(replicaMasterVmExtProps.getCoresPerSocket());

      int newCPU = 0;
      int newRAM = 0;
      int newCores = 0;

      // With no compute override, the new values come from the master's snapshot whose id matches
      // snapshotId. If no snapshots exist, or none matches, the result is false, which
      // isImageChanged counts as changed.
      if (this.resyncSpec.computeOrideSpec == null) {

         String masterVmUuid = this.resyncSpec.newMasterVmSpec.vmInstanceUuid;
         List<SnapshotTree> snaps = this.vcConnection.getSnapshotsByVmUuid(masterVmUuid);

         SnapshotTree snapForMasterVM = null;
         if (snaps == null) {
            logger.debug("No snapshots found for vm {}", new Object[] { masterVmUuid });
            return false;
         }

         // Each tree is searched in turn, and the first tree containing the snapshot id wins.
         for (SnapshotTree snap : snaps) {
            snapForMasterVM = snap.findSnapshotById(this.resyncSpec.newMasterVmSpec.snapshotId);
            if (snapForMasterVM != null) {
               logger.debug("Discovered snapshot Id {} from the current snapshot moid {} on vm {}", new Object[] { snapForMasterVM.getSnapshotId(), snap.getMoid(), masterVmUuid });
               break;
            }
         }

         if (snapForMasterVM == null) {
            logger.debug("Snapshot object was found to be null for vm {}", new Object[] { masterVmUuid });
            return false;
         }

         ComputeOverrideSpec snapshotCompute = this.vcConnection.getSnapshotComputeProperties(snapForMasterVM.getMoid());
         newCPU = snapshotCompute.numCPU;
         newRAM = snapshotCompute.memoryInMB;
         newCores = snapshotCompute.coresPerSocket;

      } else {
         newCPU = this.resyncSpec.computeOrideSpec.numCPU;
         newRAM = this.resyncSpec.computeOrideSpec.memoryInMB;
         newCores = this.resyncSpec.computeOrideSpec.coresPerSocket;
      }

      // All three values must match. For example, a replica with 2 CPUs, 4096 MB and 1 core
      // against an override of 2, 4096 and 2 gives false.
      return ((rCPU == newCPU) && (rRAM == newRAM) && (rCores == newCores));
   }

   /**
    * True only when the recompose VM exists and has a non-empty root snapshot moid.
    * ActionLinkBuilderFR reverts to that snapshot, so fast refresh is refused without it.
    */
   private boolean isSnapshotted() {
      if (this.recomposeVm == null) {
         if (logger.isDebugEnabled())
            logger.debug("Try to find the snapshot of recompose vm {} but it's not found.", new Object[] { this.singleResyncSpec.cloneName });
         return false;
      }
      String rootSnapshotMoid = this.recomposeVm.getRootSnapshotMoid();
      return StringUtils.isNotEmpty(rootSnapshotMoid);
   }

   /**
    * Taken from this clone's own resync spec.
    */
   private boolean archiveClone() {
      return (this.singleResyncSpec.cloneArchiveSpec != null);
   }

   private boolean isModifyPersistentDiskActionPresent() {
      return (this.isAttachDiskPresent || this.isDetachDiskPresent || this.isResyncDiskPresent);
   }

   /**
    * True only for a USER_DISK provisioning spec that carries existing disk info. Other disk types
    * are ignored even when a spec is present.
    */
   private boolean isAttachDiskPresent() {
      boolean isAddDiskPresent = false;
      if (this.diskActionSpec != null && this.diskActionSpec.provisioningDiskSpec != null) {
         ProvisioningDiskSpec disk = this.diskActionSpec.provisioningDiskSpec;
         if (disk.diskType == DiskInfo.DiskType.USER_DISK && disk.attachableDiskInfo != null &&
                 (disk.attachableDiskInfo.existingDiskInfo != null)) {
            isAddDiskPresent = true;
         }
      }
      return isAddDiskPresent;
   }

   /**
    * True only when the detach spec names an existing disk with a non-null path.
    * detachPersistentDiskWorkflow relies on that existing disk info being present.
    */
   private boolean isDetachDiskPresent() {
      boolean isRemoveDiskPresent = false;
      if (this.diskActionSpec != null && this.diskActionSpec.detachDiskSpec != null) {
         DiskInfo.DetachableDiskInfo detachInfo = this.diskActionSpec.detachDiskSpec.detachableDiskInfo;
         if (detachInfo != null && detachInfo.existingDiskInfo != null && detachInfo.existingDiskInfo.diskPath != null) {
            isRemoveDiskPresent = true;
         }
      }
      return isRemoveDiskPresent;
   }

   /**
    * True as soon as one non-null entry is a USER_DISK with existing disk info.
    * getCloneResyncDisksForVm itself matches every listed name, whatever the disk type.
    */
   private boolean isResyncDisksPresent() {
      boolean isResyncDiskPresent = false;
      if (this.diskActionSpec != null && this.diskActionSpec.resyncDiskSpec != null) {
         for (ExistingDiskSpec diskSpec : this.diskActionSpec.resyncDiskSpec) {
            if (diskSpec != null && diskSpec.existingDiskInfo != null && diskSpec.diskType == DiskInfo.DiskType.USER_DISK) {
               isResyncDiskPresent = true;
               break;
            }
         }
      }
      return isResyncDiskPresent;
   }


   /**
    * Shared base for the builder strategies. Each protected helper appends one or more links to
    * actionList, and each subclass's doWork fixes the order. surrogateClone and recomposeClone
    * start as the values found by the task, and post-actions update them during execution.
    */
   private abstract class ActionLinkBuilder {
      protected final Task task;

      protected final IVcConnection vcConnection;

      /**
       * When false, the final power-on of the resynced clone is not added.
       */
      protected final boolean activate;

      /**
       * surrogateClone is replaced when createSurrogateClone's post-action runs and cleared by a
       * confirmed surrogate destroy; pre-actions read it only at run time.
       */
      protected CPVirtualMachine surrogateClone, recomposeClone;

      protected AdConfig.AdConnectionSpec adSpec;

      protected boolean reuseAcct;

      /**
       * Filled by ResetAdDomainAction's post-action and read later by other pre-actions. The AD
       * reset link must therefore precede the links that use it, such as reconfigSurrogate and
       * reconfigVm.
       */
      protected String connectedAdController;

      protected final List<ActionLink> actionList;

      private ActionLinkBuilder(Task task, IVcConnection vcConnection, boolean activate) {
         this.actionList = new ArrayList<>();

         this.task = task;
         this.vcConnection = vcConnection;
         this.activate = activate;
      }

      protected abstract List<ActionLink> doWork(ResyncPreservedData resyncData) throws CPException;

      protected abstract CreateDesktopAction getCreateDesktopActionForSurrogate(ResyncPreservedData resyncData) throws CPException;

      protected abstract void reconfigSurrogate() throws CPException;

      protected abstract boolean isWorkNeededForRecomposeClone();

      /**
       * Adds a link only under sysprep domain join. At run time, the link reads the recompose VM's
       * agent customization flags and ORs in 0x1000. For example, "64" becomes 4160 and is written
       * back, while "4160" is already set and aborts the update.
       */
      protected void reconfigRecomposeClone(final ResyncPreservedData resyncData) {
         if (! ResyncSingleCloneTask.this.isSysprepDomainJoinEnabled) {
            return;
         }

          UpdateExtraConfigAction updateExtraConfigAction =
                  new UpdateExtraConfigAction(this.task, this.vcConnection, ResyncSingleCloneTask.this.rpMoid);
          PreActionExecute preAction = new PreActionExecute() {
              public ActionInParam invoke() {
                  boolean abort = false;
                  Map<VcConstants.ExtraConfigKey, String> xConfigAdd = new HashMap<>();
                  try {
                      String strFlags = ResyncSingleCloneTask.ActionLinkBuilder.this.vcConnection.getSingleProperty(ResyncSingleCloneTask.this.recomposeVm.getMoid(),
                              MoType.VIRTUAL_MACHINE,
                              VcConstants.ExtraConfigKey.GUESTINFO_AGENT_CUSTOMIZATION_FLAGS.getExtraConfigValueProperty(),
                                  String.class);

                      // A missing or non-numeric property makes Integer.valueOf throw; the catch
                      // below turns that into an aborted update.
                      Integer iFlags = Integer.valueOf(strFlags);
                      Integer iNewFlags = iFlags | 0x1000;
                      if (iFlags.compareTo(iNewFlags) == 0) {
                          // If fast refresh agent-customization flag is already set, avoid a reconfig operation.
                          abort = true;
                      } else {
                          xConfigAdd.put(VcConstants.ExtraConfigKey.GUESTINFO_AGENT_CUSTOMIZATION_FLAGS,
                                  iNewFlags.toString());
                      }
                  } catch (Exception e) {
                      // If reading agent customization flag from clone fails, abort fast refresh operation.
                      abort = true;
                      ResyncSingleCloneTask.logger.warn("Failed to compute agent " +
                              "customization flags for clone {}. Error: {}",
                              new Object[] {resyncData.cloneName, e.getMessage()});
                  }
                  return new UpdateExtraConfigAction.ExecuteParam(ResyncSingleCloneTask.this.recomposeVm,
                          xConfigAdd, null, abort);
              }
          };
          ActionLink actionLink = new ActionLink(updateExtraConfigAction, preAction, null, null);
         this.actionList.add(actionLink);
      }

      /**
       * Skipped when there is no recompose clone or when the found VM is itself a surrogate, since
       * the surrogate is shut down through its own links.
       */
      protected void shutdownRecomposeClone() throws CPException {
         if (this.recomposeClone == null || this.recomposeClone.isSurrogateClone())
            return;
         ShutdownVmAction shutdownAction = new ShutdownVmAction(this.task, this.vcConnection, ResyncSingleCloneTask.this.rpMoid);
         ActionLink actionLink = new ActionLink(shutdownAction, new PreActionExecute() {
                    @Override
                    public ActionInParam invoke() throws CPException {
                       return new ShutdownVmAction.ExecuteParam(ResyncSingleCloneTask.ActionLinkBuilder.this.recomposeClone.getMoid());
                    }
                 }, null, null);
         this.actionList.add(actionLink);
      }

      /**
       * Uses the same guard as shutdownRecomposeClone. The post-action runs the
       * preserveDataPostRecomposePowerOff hook, which only ActionLinkBuilderFR overrides to read
       * values from the powered-off clone.
       */
      protected void waitForRecomposeClonePowerOff(boolean fastRefresh) {
         if (this.recomposeClone == null || this.recomposeClone.isSurrogateClone())
            return;
         // Wait timeout in minutes, 2 by default. "cloneprep.resync.shutdown.wait.timeout" = "5"
         // makes it 5, and a non-numeric value throws while links are being built.
         int shutdownWaitTimeInMin = 2;
         if (ResyncSingleCloneTask.this.advConfig != null) {
            String timeout = ResyncSingleCloneTask.this.advConfig.get("cloneprep.resync.shutdown.wait.timeout");
            if (StringUtils.isNotEmpty(timeout)) {
               shutdownWaitTimeInMin = Integer.valueOf(timeout).intValue();
            }
         }
         WaitThenPowerOffCloneAction waitForPowerOff =
                 new WaitThenPowerOffCloneAction(this.task, this.vcConnection, ResyncSingleCloneTask.this.rpMoid,
                                                  false, shutdownWaitTimeInMin, fastRefresh);
         PreActionExecute preAction = new PreActionExecute() {
            public ActionInParam invoke() throws CPException {
               return new WaitThenPowerOffCloneAction.ExecuteParam(ResyncSingleCloneTask.ActionLinkBuilder.this.recomposeClone.getMoid(),
                                                                   ResyncSingleCloneTask.ActionLinkBuilder.this.recomposeClone.getName());
            }
         };
         PostActionExecute postAction = new PostActionExecute() {
            @Override
            public void invoke(Action inheritAction) {
               preserveDataPostRecomposePowerOff();
            }
         };
         ActionLink actionLink = new ActionLink(waitForPowerOff, preAction, postAction, null);
         this.actionList.add(actionLink);
      }

      /** Verify various metadata saved before Clone is powered-off, and is accessible. */
      protected void preserveDataPostRecomposePowerOff() {
         // Do nothing.
      }

      protected void promoteDisks() {
         if (this.recomposeClone == null)
            return;
         PromoteDisksAction promoteDiskAction =
                 new PromoteDisksAction(this.vcConnection, this.task, this.vcConnection, ResyncSingleCloneTask.this.rpMoid, this.recomposeClone.getMoid());
         ActionLink actionLink = new ActionLink(promoteDiskAction, null, null, null);
         this.actionList.add(actionLink);
      }

      /**
       * The datacenter is taken from the recompose clone at build time, so the folder is created
       * in that clone's datacenter.
       */
      protected void createFolderOnDatastore(String folderName) throws CPException {
         if (this.recomposeClone == null)
            return;
         String dcMoid = this.vcConnection.getDatacenter(this.recomposeClone.getMoid());
         CreateFolderOnDatastoreAction createFolderOnDatastoreAction = new CreateFolderOnDatastoreAction(this.task, this.vcConnection, ResyncSingleCloneTask.this.rpMoid, dcMoid, folderName);
         ActionLink actionLink = new ActionLink(createFolderOnDatastoreAction, null, null, null);
         this.actionList.add(actionLink);
      }

      protected void removeAllSnapshots() {
         if (this.recomposeClone == null)
            return;
         RemoveAllSnapshotAction removeAllSnapshotAction =
                 new RemoveAllSnapshotAction(this.task, this.vcConnection, ResyncSingleCloneTask.this.rpMoid, this.recomposeClone.getMoid());
         ActionLink actionLink = new ActionLink(removeAllSnapshotAction, null, null, null);
         this.actionList.add(actionLink);
      }

      protected void copyDisk() {
         if (this.recomposeClone == null)
            return;
         // Relies on archiveCloneWorkflow having set archiveFolder first. For example, a folder
         // "[ds1] Archive/jdoe-…" and a clone "vm1" give "[ds1] Archive/jdoe-…/vm1.vmdk".
         String destPath = ResyncSingleCloneTask.this.archiveFolder + "/" + this.recomposeClone.getName() + ".vmdk";
         CopyDiskAction copyDiskAction = new CopyDiskAction(this.task, this.vcConnection, ResyncSingleCloneTask.this.rpMoid, this.recomposeClone.getMoid(), destPath);
         ActionLink actionLink = new ActionLink(copyDiskAction, null, null, null);
         this.actionList.add(actionLink);
      }

      /**
       * Order matters: the clone is powered off and its disks promoted before the folder is
       * created, then snapshots are removed before the disk is copied. The folder name is fixed at
       * build time from the archive datastore name, the user name and the current local date-time.
       */
      protected void archiveCloneWorkflow() throws CPException {
         waitForRecomposeClonePowerOff(false);
         promoteDisks();
         ResyncSingleCloneTask.this.archiveFolder =
                 "[" + this.vcConnection.getDatastoreByMoid(ResyncSingleCloneTask.this.archiveDatastoreMoid).
                         getName() + "] Archive/" + ResyncSingleCloneTask.this.archiveUserName + "-" + LocalDateTime.now().toString();
         createFolderOnDatastore(ResyncSingleCloneTask.this.archiveFolder);
         removeAllSnapshots();
         copyDisk();
      }

      /**
       * Whether networks are unreserved is passed through to DestroyEntityAction.
       * ActionLinkBuilder66 skips unreserving; the other flows do not.
       */
      protected void destroyRecomposeClone(boolean skipUnreserveNetworks) {
         if (this.recomposeClone == null)
            return;
         DestroyEntityAction deleteAction = new DestroyEntityAction(this.task, this.vcConnection, ResyncSingleCloneTask.this.rpMoid, skipUnreserveNetworks);
         ActionLink actionLink = new ActionLink(deleteAction, new PreActionExecute() {
                    @Override
                    public ActionInParam invoke() throws CPException {
                       return new DestroyEntityAction.ExecuteParam(ResyncSingleCloneTask.ActionLinkBuilder.this.recomposeClone.getMoid(), MoType.VIRTUAL_MACHINE);
                    }
                 }, null, null);
         this.actionList.add(actionLink);
      }

      /**
       * Under sysprep domain join with fast refresh, nothing is set here, and the password comes
       * from preserveDataPostRecomposePowerOff instead. Out-of-band AD must supply the password in
       * the per-clone spec; otherwise one is generated, with the Linux choice taken from the
       * per-clone advanced config.
       */
      protected void handleMachinePassword() {
         if (ResyncSingleCloneTask.this.isSysprepDomainJoinEnabled && ResyncSingleCloneTask.this.isFastRefresh()) {
            // Fast Refresh should use the predecessor clone-VM's existing AD Acct Passwd.
            return;
         }

         if (ClonePrepContext.get().isOutOfBandAdOperation()) {
            ResyncSingleCloneTask.this.computerAcctPassword = ResyncSingleCloneTask.this.singleResyncSpec.machinePassword;
            Assert.notNull(ResyncSingleCloneTask.this.computerAcctPassword, "Machine password must be supplied if AD is done out of band.");
         } else {
            boolean isLinux = Util.isLinuxVm(ResyncSingleCloneTask.this.singleResyncSpec.advConfig);
            ResyncSingleCloneTask.logger.debug("Create Instant Clone for linux VM? {}", new Object[] { Boolean.toString(isLinux) });
            ResyncSingleCloneTask.this.computerAcctPassword = AdOperation.generateComputerAccountDomainPassword(isLinux);
         }
      }

      /**
       * Skipped for out-of-band AD and for sysprep domain join. The computer name and the password
       * are captured while links are built, so handleMachinePassword must run first, as every
       * doWork here arranges.
       */
      protected void resetAdAcct() {
         if (ClonePrepContext.get().isOutOfBandAdOperation()) {
            return;
         }
         if (ResyncSingleCloneTask.this.isSysprepDomainJoinEnabled) {
            return;
         }
         Assert.notNull(this.adSpec, "Ad spec is null");
         Assert.notNull(this.adSpec.containerPath, "Ad spec contains null container path");
         // Prefers the recompose clone's host name and falls back to the surrogate's; with
         // neither, the assertion stops link building.
         String computerName = null;
         if (this.recomposeClone != null) {
            computerName = this.recomposeClone.getComputerHostName();
         } else if (this.surrogateClone != null) {
            computerName = this.surrogateClone.getComputerHostName();
         }
         Assert.notNull(computerName, "computerName is null");
         final ResetAdDomainAction resetAdAcctAction = new ResetAdDomainAction(this.task, this.adSpec, this.adSpec.containerPath, computerName, ResyncSingleCloneTask.this.computerAcctPassword);
         // Caches the domain controller the reset used so that later surrogate creation and
         // reconfig links can reuse it.
         PostActionExecute cachePreferredAD = new PostActionExecute() {
            @Override
            public void invoke(Action inheritAction) throws CPException {
               ResyncSingleCloneTask.ActionLinkBuilder.this.connectedAdController = resetAdAcctAction.getConnectedAdController();
            }
         };
         ActionLink actionLink = new ActionLink(resetAdAcctAction, null, cachePreferredAD, null);
         this.actionList.add(actionLink);
      }

      /**
       * No resource pool is passed here; the surrogate's moid is resolved only when the link runs.
       */
      protected void waitForSurrogatePowerOff(int waitShutdownTimeoutInMin) {
         WaitThenPowerOffCloneAction waitForPowerOff = new WaitThenPowerOffCloneAction(this.task, this.vcConnection, null, false, waitShutdownTimeoutInMin);
         ActionLink actionLink = new ActionLink(waitForPowerOff, new PreActionExecute() {
                    @Override
                    public ActionInParam invoke() throws CPException {
                       return new WaitThenPowerOffCloneAction.ExecuteParam(ResyncSingleCloneTask.ActionLinkBuilder.this.surrogateClone.getMoid(), ResyncSingleCloneTask.ActionLinkBuilder.this.surrogateClone.getName());
                    }
                 }, null, null);
         this.actionList.add(actionLink);
      }

      /**
       * The display name is fixed at build time, taken from the surrogate if known and otherwise
       * from the preserved clone UUID. The moid is read at run time. The final argument is true
       * when the clone datastore lacks multiple-host access.
       */
      protected void powerOnSurrogate(final ResyncPreservedData resyncData, final boolean useVgpu) {
         String cloneName = null;
         if (this.surrogateClone != null) {
            cloneName = this.surrogateClone.getName();
         } else if (resyncData != null) {
            cloneName = resyncData.cloneUuid;
         }
         PowerOnVmAction powerOnAction = new PowerOnVmAction(this.task, this.vcConnection, cloneName, false, ResyncSingleCloneTask.this.rpMoid);
         ActionLink actionLink = new ActionLink(powerOnAction, new PreActionExecute() {
                    @Override
                    public ActionInParam invoke() throws CPException {
                       return new PowerOnVmAction.ExecuteParam(ResyncSingleCloneTask.ActionLinkBuilder.this.surrogateClone.getMoid(), useVgpu, ResyncSingleCloneTask.this.fullLinks, ResyncSingleCloneTask.this.filter,
                                                               ! ResyncSingleCloneTask.this.datastore.isMultipleHostAccess().booleanValue());
                    }
                 }, null, null);
         this.actionList.add(actionLink);
      }

      protected void createSnapshotForSurrogateClone() throws CPException {
         CreateSnapshotAction createSnapshotAction =
                 new CreateSnapshotAction(this.task, this.vcConnection, "base-snapshot", "base-snapshot", ResyncSingleCloneTask.this.rpMoid);
         ActionLink actionLink = new ActionLink(createSnapshotAction, new PreActionExecute() {
                    @Override
                    public ActionInParam invoke() throws CPException {
                       return new CreateSnapshotAction.ExecuteParam(ResyncSingleCloneTask.ActionLinkBuilder.this.surrogateClone.getMoid());
                    }
                 }, null, null);
         this.actionList.add(actionLink);
      }

      /**
       * Needs both the recompose clone and its preserved data. The pre-action assembles the new
       * VM's extra config at run time; the post-action stores the new moid in surrogateCloneMoId
       * and refreshes surrogateClone from VC. Later links depend on both values.
       */
      protected void createSurrogateClone(final ResyncPreservedData resyncData) throws CPException {
         Assert.notNull(this.recomposeClone, "Recompose clone is null");
         Assert.notNull(resyncData, "ResyncPreservedData is null");
         final CreateDesktopAction createDesktopAction = getCreateDesktopActionForSurrogate(resyncData);
         ActionLink actionLink = new ActionLink(createDesktopAction, new PreActionExecute() {
                    @Override
                    public ActionInParam invoke() throws CPException {
                       if (ResyncSingleCloneTask.ActionLinkBuilder.this .surrogateClone != null) {
                          ResyncSingleCloneTask.logger.warn("Surrogate clone already exists for the recomposeClone={}, surrogateCloneName={}", new Object[] { resyncData.cloneName, ResyncSingleCloneTask.ActionLinkBuilder.this .surrogateClone.getName() });
                       }

                       // Later puts override earlier ones. Advanced config can replace preserved
                       // entries, and the surrogate tag and agent flags set below replace any
                       // same-named keys.
                       Map<VcConstants.ExtraConfigKey, String> xConfigs = resyncData.toExtraConfigs();
                       xConfigs.putAll(Util.toExtraConfigs(ResyncSingleCloneTask.this.advConfig));
                       if (! ResyncSingleCloneTask.this.isLC) {
                          xConfigs.put(VcConstants.ExtraConfigKey.GUESTINFO_SURROGATE, "1");
                       }
                       xConfigs.put(VcConstants.ExtraConfigKey.GUESTINFO_AGENT_CUSTOMIZATION_FLAGS, String.valueOf(ResyncSingleCloneTask.ActionLinkBuilder.this.getAgentCustomizationFlagValues(resyncData)));
                       // With isLC the master metadata is stamped on the new VM. Otherwise, the
                       // domain controller cached by an earlier AD reset is saved when one is
                       // known.
                       if (ResyncSingleCloneTask.this.isLC) {
                          InternalVmLookupUtil.MasterVmProperties masterProps = InternalVmLookupUtil.getMasterVmProperties(ResyncSingleCloneTask.ActionLinkBuilder.this.vcConnection, InternalVmLookupUtil.fromResyncSpec(ResyncSingleCloneTask.this.resyncSpec), InternalVmType.PARENT);
                          xConfigs.put(VcConstants.ExtraConfigKey.CP_MASTER_META_DATA, masterProps.flattenBasic());
                       } else {
                          // save preferred DC for subsequent Connections
                          if (ResyncSingleCloneTask.ActionLinkBuilder.this.connectedAdController != null)
                             xConfigs.put(VcConstants.ExtraConfigKey.GUESTINFO_PREFERRED_DC, ResyncSingleCloneTask.ActionLinkBuilder.this.connectedAdController);
                       }
                       // The last argument is true only when vGPU is enabled and the clone
                       // datastore lacks multiple-host access.
                       return new CreateDesktopAction.CreateDesktopExecuteParam(ResyncSingleCloneTask.this.replicaVm, (ResyncSingleCloneTask.this.parentVm != null) ? ResyncSingleCloneTask.this.parentVm.getMoid() : null, ResyncSingleCloneTask.this.datastore.getMoid(), ResyncSingleCloneTask.this.surrogateFolderMoId, ResyncSingleCloneTask.this.selectedHost, ResyncSingleCloneTask.this.computerAcctPassword, xConfigs, (ResyncSingleCloneTask.this.isVgpuEnabled && ! ResyncSingleCloneTask.this.datastore.isMultipleHostAccess().booleanValue()) );
                    }
                 }, new PostActionExecute() {
                    @Override
                    public void invoke(Action inheritAction) throws CPException {
                       CreateDesktopAction effectiveAction = (CreateDesktopAction)createDesktopAction.getEffectiveAction(inheritAction);
                       ResyncSingleCloneTask.this.surrogateCloneMoId = effectiveAction.getResultCloneMoId();
                       ResyncSingleCloneTask.ActionLinkBuilder.this.surrogateClone = ResyncSingleCloneTask.ActionLinkBuilder.this.vcConnection.addVmsToCacheSync(ResyncSingleCloneTask.this.surrogateCloneMoId);
                    }
                 }, null);
         this.actionList.add(actionLink);
      }

      /**
       * Uses the task's surrogate field, not the builder's surrogateClone, so it targets the
       * surrogate found at construction.
       */
      protected void shutdownSurrogateClone() throws CPException {
         ShutdownVmAction shutdownAction = new ShutdownVmAction(this.task, this.vcConnection, ResyncSingleCloneTask.this.rpMoid);
         ActionLink actionLink = new ActionLink(shutdownAction, new PreActionExecute() {
                    @Override
                    public ActionInParam invoke() throws CPException {
                       return new ShutdownVmAction.ExecuteParam(ResyncSingleCloneTask.this.surrogate.getMoid());
                    }
                 }, null, null);
         this.actionList.add(actionLink);
      }

      protected void waitForSurrogatePowerOff() {
         waitForSurrogatePowerOff(2);
      }

      /**
       * Returns false when there is no existing surrogate. Otherwise it returns true unless the
       * surrogate's replica is found and isImageChanged reports no change; a lookup failure keeps
       * true. When the surrogate can be reused, isFirstResync is cleared as a side effect.
       */
      protected boolean isDestroySurrogateRequired() {
         if (ResyncSingleCloneTask.this.surrogate == null) {
            return false;
         }

         boolean isSurrogateUpdateRequired = true;
         CPVirtualMachine surReplicaVm = null;
         String replicaUuid = ResyncSingleCloneTask.this.surrogate.getReplicaUuid();
         try {
            surReplicaVm = this.vcConnection.getVirtualMachineByInstanceUUID(replicaUuid);
            if (surReplicaVm != null) {
               isSurrogateUpdateRequired = isImageChanged(surReplicaVm);
            }
         } catch (Exception e) {
            ResyncSingleCloneTask.logger.warn("Failed to validate the surrogate replica vm " +
                    "for existing surrogate VMName={} and cloneUUID={}",
                    ResyncSingleCloneTask.this.surrogate.getName(), ResyncSingleCloneTask.this.surrogate.getCloneUuid());
         }
         if (!isSurrogateUpdateRequired) {
            ResyncSingleCloneTask.logger.debug("The existing surrogate clone is already referring to new image and just perform reconfig surrogateName={}", ResyncSingleCloneTask.this.surrogate.getName());
            ResyncSingleCloneTask.this.isFirstResync = false;
         }

         return isSurrogateUpdateRequired;
      }

      /**
       * Does nothing when there is no existing surrogate. Otherwise it adds shutdown, a two-minute
       * wait, then destroy. The destroy post-action clears both surrogate references only when VC
       * reports success, and throws otherwise.
       */
      protected void poweroffDestroySurrogateClone(final boolean skipUnreserveNetworks) throws CPException {
         if (ResyncSingleCloneTask.this.surrogate != null) {
            ResyncSingleCloneTask.logger.debug("The surrogate clone is already present and it doesn't match with new spec, so creating action link for removing the existing surrogate clone. surrogateName={}, surrogateMoid={}, targetCloneName={}", new Object[] { ResyncSingleCloneTask.this.surrogate.getName(),
                    ResyncSingleCloneTask.this.surrogate.getMoid(), ResyncSingleCloneTask.this.surrogate.getResyncTargetName() });
            shutdownSurrogateClone();
            waitForSurrogatePowerOff();
            final DestroyEntityAction deleteAction = new DestroyEntityAction(this.task, this.vcConnection, ResyncSingleCloneTask.this.rpMoid, skipUnreserveNetworks);
            ActionLink actionLink = new ActionLink(deleteAction, new PreActionExecute() {
                       @Override
                       public ActionInParam invoke() throws CPException {
                          return new DestroyEntityAction.ExecuteParam(ResyncSingleCloneTask.this.surrogate.getMoid(), MoType.VIRTUAL_MACHINE);
                       }
                    },  new PostActionExecute() {
                       @Override
                       public void invoke(Action inheritAction) throws CPException {
                          DestroyEntityAction effectiveAction = (DestroyEntityAction)deleteAction.getEffectiveAction(inheritAction);
                          if(effectiveAction.getVcResult()) {
                             ResyncSingleCloneTask.this.surrogate = null;
                             ResyncSingleCloneTask.ActionLinkBuilder.this.surrogateClone = null;
                          } else {
                             ResyncSingleCloneTask.logger.error("Destroy surrogate clone operation failed, surrogateCloneUUID={}, moid={}", ResyncSingleCloneTask.ActionLinkBuilder.this.surrogateClone.getCloneUuid(), ResyncSingleCloneTask.ActionLinkBuilder.this.surrogateClone.getMoid());
                             throw new CPException("Destroy surrogate clone operation failed");
                          }
                       }
                    }, null);
            this.actionList.add(actionLink);
         }
      }

      /**
       * The target folder is fixed at build time: the known surrogate's resync target folder
       * first, otherwise the folder preserved from the recompose clone. The VM to move is resolved
       * when the link runs.
       */
      protected void moveToTargetFolder(final ResyncPreservedData resyncData) throws CPException {
         String folderMoId = null;
         if (this.surrogateClone != null) {
            folderMoId = this.surrogateClone.getResyncTargetFolderMoId();
         } else if (resyncData != null) {
            folderMoId = resyncData.folderMoId;
         }
         MoveVmFolderAction moveFolderAction = new MoveVmFolderAction(this.task, this.vcConnection, folderMoId, ResyncSingleCloneTask.this.rpMoid);
         ActionLink actionLink = new ActionLink(moveFolderAction, new PreActionExecute() {
                    @Override
                    public ActionInParam invoke() throws CPException {
                       return new MoveVmFolderAction.ExecuteParam(new String[] { ResyncSingleCloneTask.ActionLinkBuilder.this.surrogateClone.getMoid() });
                    }
                 }, null, null);
         this.actionList.add(actionLink);
      }

      /**
       * Uses the same guard as shutdownRecomposeClone. It moves the recompose clone into the
       * resync folder before a surrogate is created from it.
       */
      protected void moveToResyncFolder(final ResyncPreservedData resyncData) throws CPException {
         if (this.recomposeClone == null || this.recomposeClone.isSurrogateClone())
            return;

         MoveVmFolderAction moveFolderAction = new MoveVmFolderAction(this.task, this.vcConnection, ResyncSingleCloneTask.this.resyncFolderMoId, ResyncSingleCloneTask.this.rpMoid);
         ActionLink actionLink = new ActionLink(moveFolderAction, new PreActionExecute() {
                    @Override
                    public ActionInParam invoke() throws CPException {
                       return new MoveVmFolderAction.ExecuteParam(new String[] { ResyncSingleCloneTask.ActionLinkBuilder.this.recomposeClone.getMoid() });
                    }
                 }, null, null);
         this.actionList.add(actionLink);
      }

      /**
       * A lookup failure is logged and treated as "no vTPM", so the device is added again.
       */
      protected boolean isVtpmExistsOnSurrogate() {

         try {
            if (null == this.surrogateClone || null == this.surrogateClone.getVtpmDevice()) {
               return false;
            }
         } catch (CPVcSubsystemException | CPVcException e) {
            ResyncSingleCloneTask.logger.warn("Unable to fetch surrogate's vTPM device, surrogateMoid={} - {}", this.surrogateClone.getMoid(), e);
            return false;
         }
         return true;
      }

      protected boolean isVgpuExistsOnSurrogate(String profileId) {

         String vGpuProfileId = null;

         try {
            if (this.surrogateClone != null) {
               vGpuProfileId = this.surrogateClone.getVgpuProfileId();
            }

         } catch (CPVcSubsystemException | CPVcException e) {
            ResyncSingleCloneTask.logger.warn("Unable to fetch surrogate's vGPU profile", e);
         }

         // True only when the surrogate's profile is non-empty and equals the requested one,
         // ignoring case. A null requested profile therefore always gives false.
         if (!StringUtils.isNotEmpty(vGpuProfileId) || !StringUtils.equalsIgnoreCase(vGpuProfileId, profileId)) {
            return false;
         }

         return true;
      }

      /**
       * The wait and the power-on are added only if some device or hotplug change applies. For
       * example, with only isHotplugFlipped set, the clone waits up to five minutes for power-off
       * and is powered on again with no device added.
       */
      protected void handleGuestRebootForIC(final ResyncPreservedData resyncData) {
         // A reboot is required after vGPU / vTPM devices are added or hotplug setting is flipped
         if (ResyncSingleCloneTask.this.isVgpuEnabled || ResyncSingleCloneTask.this.isHotplugFlipped || ResyncSingleCloneTask.this.isVtpmEnabled) {
            waitForSurrogatePowerOff(5);
         }

         if (ResyncSingleCloneTask.this.isVgpuEnabled) {
            addvGpuDeviceToSurrogate();
         }

         if (ResyncSingleCloneTask.this.isVtpmEnabled) {
            addVtpmDeviceToSurrogate();
         }

         if (ResyncSingleCloneTask.this.isVgpuEnabled || ResyncSingleCloneTask.this.isHotplugFlipped || ResyncSingleCloneTask.this.isVtpmEnabled) {
            powerOnSurrogate(resyncData,ResyncSingleCloneTask.this.isVgpuEnabled);
         }
      }

      /**
       * Sysprep clones are awaited until the snapshotting state; others until success.
       */
      protected void waitForCloneCustomization() {
         WaitForCloneCustomizationAction waitForCustomizationAction = new WaitForCloneCustomizationAction(this.task, this.vcConnection, ResyncSingleCloneTask.this.rpMoid);
         ActionLink actionLink = new ActionLink(waitForCustomizationAction, new PreActionExecute() {
                    @Override
                    public ActionInParam invoke() throws CPException {
                       return new WaitForCloneCustomizationAction.ExecuteParam(ResyncSingleCloneTask.ActionLinkBuilder.this.surrogateClone.getMoid(), ResyncSingleCloneTask.ActionLinkBuilder.this.surrogateClone.getName(), (ResyncSingleCloneTask.this.isSysprep ? VcConstants.GUEST_CUSTOMIZATION_STATE.snapshotting : VcConstants.GUEST_CUSTOMIZATION_STATE.success));
                    }
                 }, null, null);
         this.actionList.add(actionLink);
      }

      /**
       * The existence check runs while links are built, so it sees only the surrogate known then.
       * When none is known yet, the device is added, and persistPciPassthruConfigs may follow it.
       */
      protected void addvGpuDeviceToSurrogate() {
         final String profileId = ResyncSingleCloneTask.this.getVgpuProfileId();

         if (isVgpuExistsOnSurrogate(profileId)) {
            ResyncSingleCloneTask.logger.debug("The surrogate clone already has the vGPU" + "profile={} and ignoring the vGPU configuration. surrogateMoid={}, requestId={}", new Object[] { profileId,
                            this.surrogateClone.getMoid(), ResyncSingleCloneTask.this.requestId });
         } else {
            AddVgpuDeviceAction addVgpuAction = new AddVgpuDeviceAction(this.task, this.vcConnection, null, profileId);
            ActionLink actionLink = new ActionLink(addVgpuAction, new PreActionExecute() {
               @Override
               public ActionInParam invoke() throws CPException {
                  return new AddVgpuDeviceAction.ExecuteParam(surrogateClone.getMoid());
               }
            }, null, null);
            actionList.add(actionLink);
            persistPciPassthruConfigs();
         }
      }

      private ActionLink constructActionLinkForPersistPCIPassThruParams() {

         UpdateExtraConfigAction addPciPassthroughParams = new UpdateExtraConfigAction(this.task,
                 this.vcConnection, ResyncSingleCloneTask.this.rpMoid);
         ActionLink actionLink = new ActionLink(addPciPassthroughParams, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
               Map<VcConstants.ExtraConfigKey, String> xconfigToAdd = new HashMap<>();

               // Fixed values written to the surrogate when PCI passthrough persistence is
               // requested.
               xconfigToAdd.put(VcConstants.ExtraConfigKey.PCI_PASSTHROUGH0_CFG_ENABLE_LARGE_SYS_MEM, "1");
               xconfigToAdd.put(VcConstants.ExtraConfigKey.PCI_PASSTHROUGH0_CFG_TLB_INVALIDATE_ENABLED, "0");

               return new UpdateExtraConfigAction.ExecuteParam(surrogateClone, xconfigToAdd, null);
            }
         }, null, null);

         return actionLink;
      }

      /**
       * Adds the link only when the key is present and its value is "true", ignoring case.
       */
      protected void persistPciPassthruConfigs() {
         if (ResyncSingleCloneTask.this.advConfig != null && ResyncSingleCloneTask.this.advConfig.containsKey("cloneprep.clone.persist.pciPassThru.params")) {

            String persistPCIPassThruParams = ResyncSingleCloneTask.this.advConfig.get("cloneprep.clone.persist.pciPassThru.params");

            if (Boolean.valueOf(persistPCIPassThruParams)) {
               actionList.add(constructActionLinkForPersistPCIPassThruParams());
            }
         }
      }

      protected void constructActionLinkToAddDynamicDevice() {
         AddDynamicDirectPathDeviceAction addVgpuAction = new AddDynamicDirectPathDeviceAction(this.task,
                                                                                               this.vcConnection,
                                                                                               null);

         ActionLink actionLink = new ActionLink(addVgpuAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
               return new AddDynamicDirectPathDeviceAction.ExecuteParam(surrogateClone.getMoid());
            }
         }, null, null);

         actionList.add(actionLink);
      }

      /**
       * Starts from 64 and ORs in the replica's flags; a read failure is logged and the other bits
       * are still set. For example, with isLC, sysprep, replica flags 0 and no disk actions, the
       * result is 64 | 0x80 = 192.
       */
      protected int getAgentCustomizationFlagValues(ResyncPreservedData resyncData) {
         int agentCustomizationFlagValue = 64;

         try {
            agentCustomizationFlagValue |= ResyncSingleCloneTask.this.replicaVm.getAgentCustomizationFlags().intValue();
         } catch (CPException e) {
            ResyncSingleCloneTask.logger.warn("Failed to get agent customization flags from replica {}", ResyncSingleCloneTask.this.replicaVm.getMoid(), e);
         }

         // Without isLC, vGPU contributes bits computed from the new and the parent master's
         // profiles, and hotplug or vTPM adds bit 1. The vGPU step reads parentVm, so it needs
         // setParentVm first.
         if (! ResyncSingleCloneTask.this.isLC) {
            if (ResyncSingleCloneTask.this.isVgpuEnabled) {
               String vGpuProfileId = ResyncSingleCloneTask.this.getVgpuProfileId();
               agentCustomizationFlagValue |= VGpuUtil.calculateAgentCustomizationFlags(vGpuProfileId,
                                                                                        ResyncSingleCloneTask.this.parentVm.getmMasterVmVgpuProfileId(),
                                                                                        resyncData.cloneName);
            }

            if (ResyncSingleCloneTask.this.isHotplugFlipped || ResyncSingleCloneTask.this.isVtpmEnabled) {
               agentCustomizationFlagValue |= 1;
            }
         }

         if (ResyncSingleCloneTask.this.isSysprep) {
            agentCustomizationFlagValue |= 0x80;
         }

         if (ResyncSingleCloneTask.this.isModifyPersistentDiskActionPresent()) {
            agentCustomizationFlagValue |= 0x2000;
         }

         return agentCustomizationFlagValue;
      }

      protected void checkKMServerStatus() {
         CheckKMServerAction checkKMSStatusAction = new CheckKMServerAction(this.task,
               this.vcConnection, ResyncSingleCloneTask.this.rpMoid);
         ActionLink actionLink = new ActionLink(checkKMSStatusAction, null, null, null);
         this.actionList.add(actionLink);
      }

      /**
       * When vTPM is absent, the KM server is checked first unless the VC feature set includes
       * SKIP_KMSERVER_VERIFICATION.
       */
      protected void addVtpmDeviceToSurrogate() {
         if (!isVtpmExistsOnSurrogate()) {
            if (!Feature.SKIP_KMSERVER_VERIFICATION.isSupported(vcConnection.getFeatureSet())) {
               checkKMServerStatus();
            }
            AddVtpmDeviceAction addVtpmAction = new AddVtpmDeviceAction(this.task, this.vcConnection, ResyncSingleCloneTask.this.rpMoid);
            ActionLink actionLink = new ActionLink(addVtpmAction, new PreActionExecute() {
               @Override
               public ActionInParam invoke() throws CPException {
                  return new AddVtpmDeviceAction.ExecuteParam(surrogateClone.getMoid());
               }
            }, null, null);
            actionList.add(actionLink);
         } else {
            ResyncSingleCloneTask.logger.debug("The surrogate clone already has the vTPM device and ignoring vTPM configuration, surrogateMoid={}, requestId={}", surrogateClone.getMoid(), ResyncSingleCloneTask.this.requestId);
         }
      }

      protected void initiateSysprepOnSurrogateClone() {
         CustomizeVmAction customizeVmAction = new CustomizeVmAction(this.task, this.vcConnection, ResyncSingleCloneTask.this.rpMoid,
                 ResyncSingleCloneTask.this.resyncSpec.newMasterVmSpec.customizationSpecName,
                 ResyncSingleCloneTask.this.singleResyncSpec.cloneName, this.adSpec);
         ActionLink actionLink = new ActionLink(customizeVmAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
               return new CustomizeVmAction.ExecuteParam(
                       surrogateClone.getMoid());
            }
         }, null, null);
         actionList.add(actionLink);
      }

      /**
       * The VM is re-read by moid when the link runs, so the detach uses its current state.
       */
      protected void detachExistingPersistentDisks(String vmMoid, VirtualDevice[] detachDisks) {
         DetachDiskAction detachDiskAction = new DetachDiskAction(this.task, this.vcConnection,
                 ResyncSingleCloneTask.this.rpMoid, vmMoid);
         ActionLink actionLink = new ActionLink(detachDiskAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
               CPVirtualMachine vm = vcConnection.getVirtualMachineByMoid(vmMoid);
               return new DetachDiskAction.ExecuteParam(vm, detachDisks);
            }
         }, null, null);
         actionList.add(actionLink);
      }

      /**
       * The VM is resolved from surrogateCloneMoId when the link runs, not from the vmMoid
       * argument. That argument only reaches the action's constructor, so the attach lands on
       * whichever surrogate the create step recorded.
       */
      protected void attachExistingPersistentDisks(String vmMoid, VirtualDevice[] detachDisks) {
         AttachDiskAction attachDiskAction = new AttachDiskAction(this.task, this.vcConnection,
                 ResyncSingleCloneTask.this.rpMoid, vmMoid);
         ActionLink actionLink = new ActionLink(attachDiskAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
               CPVirtualMachine vm = vcConnection.getVirtualMachineByMoid(ResyncSingleCloneTask.this.surrogateCloneMoId);
               return new AttachDiskAction.ExecuteParam(vm, detachDisks);
            }
         }, null, null);
         actionList.add(actionLink);
      }

      /**
       * No VM moid is passed at construction; the surrogate's moid is supplied at run time along
       * with the destination path.
       */
      protected void moveDiskDuringAttach(String sourcePath, String destPath) {
         MoveDiskAction moveDiskAction = new MoveDiskAction(this.task, this.vcConnection, ResyncSingleCloneTask.this.rpMoid, null, sourcePath, destPath);
         ActionLink actionLink = new ActionLink(moveDiskAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
               return new MoveDiskAction.ExecuteParam(ResyncSingleCloneTask.this.surrogateCloneMoId, destPath);
            }
         }, null, null);
         actionList.add(actionLink);
      }

      protected void moveDisk(String vmMoid, String sourcePath, String destPath) {
         MoveDiskAction moveDiskAction = new MoveDiskAction(this.task, this.vcConnection,
                 ResyncSingleCloneTask.this.rpMoid, vmMoid, sourcePath, destPath);
         ActionLink actionLink = new ActionLink(moveDiskAction, null, null, null);
         actionList.add(actionLink);
      }

      /**
       * The disk is looked up by name on the recompose VM while links are built; if it is not
       * found, nothing is added. Otherwise the disk is detached, then moved into a DetachedDisks
       * folder on its datastore. For example, datastore "ds1" and disk "user.vmdk" give "[ds1]
       * DetachedDisks/user.vmdk".
       */
      protected void detachPersistentDiskWorkflow() throws CPException {
         DiskInfo.DetachableDiskInfo diskInfo = ResyncSingleCloneTask.this.diskActionSpec.detachDiskSpec.detachableDiskInfo;
         if (diskInfo == null) {
            logger.debug("No detachable disk info found for VM {}",
                    ResyncSingleCloneTask.this.recomposeVm.getMoid());
            return;
         }
         VirtualDevice[] diskToDetach = {
                 this.vcConnection.getDiskFromVm(ResyncSingleCloneTask.this.recomposeVm.getMoid(),
                 diskInfo.existingDiskInfo.diskName)
         };
         if (diskToDetach == null || diskToDetach[0] == null) {
            logger.debug("No disk in path {} to detach found for VM {}",
                    diskInfo.existingDiskInfo.diskPath, ResyncSingleCloneTask.this.recomposeVm.getMoid());
            return;
         }
         detachPersistentDisk(ResyncSingleCloneTask.this.recomposeVm.getMoid(), diskToDetach);
         CPDatastore ds = this.vcConnection.getDatastoreByMoid(diskInfo.datastoreMoid);
         String detachedDiskFolderName = "[" + ds.getName() + "]" + " " + "DetachedDisks";
         createFolderOnDatastore(detachedDiskFolderName);
         String destinationPath = detachedDiskFolderName + "/" + diskInfo.existingDiskInfo.diskName;
         moveDisk(ResyncSingleCloneTask.this.recomposeVm.getMoid(), diskInfo.existingDiskInfo.diskPath,
                 destinationPath);
      }

      /**
       * On success, the post-action drops the metadata entry whose unit number matches the first
       * detached disk.
       */
      protected void detachPersistentDisk(String vmMoid, final VirtualDevice[] detachedDisk) {
         DetachDiskAction detachDiskAction = new DetachDiskAction(this.task, this.vcConnection,
                 ResyncSingleCloneTask.this.rpMoid, vmMoid);
         ActionLink actionLink = new ActionLink(detachDiskAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
               CPVirtualMachine vm = vcConnection.getVirtualMachineByMoid(vmMoid);
               return new DetachDiskAction.ExecuteParam(vm, detachedDisk);
            }
         },  new PostActionExecute() {
            @Override
            public void invoke(Action inheritAction) throws CPException {
               // Update disks on resync-to clone VM.
               persistentDisksMetadata = PersistentDiskMetadataParser.removeDiskForUnitNumber(
                       persistentDisksMetadata, detachedDisk[0].getUnitNumber());
            }
         }, null);
         actionList.add(actionLink);
      }

      /**
       * The disk moves into the clone's folder on the recompose VM's first datastore; for example,
       * "ds1", "vm1" and "user.vmdk" give "[ds1] vm1/user.vmdk". The spec is then changed in place
       * to that path with Secondary usage, before the attach link that uses it.
       */
      protected void attachPersistentDiskWorkflow(ResyncPreservedData resyncData)
              throws CPVcSubsystemException, CPVcException {
         ProvisioningDiskSpec diskToAttach = ResyncSingleCloneTask.this.diskActionSpec.provisioningDiskSpec;
         DiskInfo.ExistingDiskInfo diskInfo = diskToAttach.attachableDiskInfo.existingDiskInfo;
         StringBuilder newDiskPath = new StringBuilder();
         CPDatastore ds = this.vcConnection.getDatastoreByMoid(ResyncSingleCloneTask.this.recomposeVm.getDatastores()[0]);
         String diskDestinationPath = newDiskPath.append("[").append(ds.getName()).append("]").append(" ").
                 append(resyncData.cloneName).append("/").append(diskInfo.diskName).toString();
         moveDiskDuringAttach(diskInfo.diskPath, diskDestinationPath);
         ResyncSingleCloneTask.this.diskActionSpec.provisioningDiskSpec.attachableDiskInfo.existingDiskInfo.diskPath =
                 diskDestinationPath;
         ResyncSingleCloneTask.this.diskActionSpec.provisioningDiskSpec.diskUsage = DiskInfo.DiskUsage.Secondary;
         attachPersistentDisk(ResyncSingleCloneTask.this.diskActionSpec.provisioningDiskSpec);
      }

      /**
       * The pre-action fails if the surrogate cannot be found by surrogateCloneMoId. The guest OS
       * type is read from the replica snapshot found by id "1".
       */
      protected void attachPersistentDisk(final ProvisioningDiskSpec diskToAttach) {
         final List<ProvisioningDiskSpec> addDiskSpec = Arrays.asList(new ProvisioningDiskSpec[] {diskToAttach});
         final AddPersistentDiskAction addPersistentDiskAction =
                 new AddPersistentDiskAction(this.task, this.vcConnection, addDiskSpec,
                 false, ResyncSingleCloneTask.this.rpMoid);
         ActionLink actionLink = new ActionLink(addPersistentDiskAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
               CPVirtualMachine vm = vcConnection.getVirtualMachineByMoid(ResyncSingleCloneTask.this.surrogateCloneMoId);
               if (vm == null) {
                  throw new CPException("Failed to retrieve surrogate Instant Clone VM with moid: "
                          + ResyncSingleCloneTask.this.surrogateCloneMoId);
               }
               String replicaVmSnapshotMoId = ResyncSingleCloneTask.this.replicaVm.findSnapshotById("1").getMoid();
               GuestInfo.GuestOsType osType = GuestInfo.getOsTypeFromShapshot(vcConnection, replicaVmSnapshotMoId);
               return new AddPersistentDiskAction.ExecuteParam(vm, osType);
            }
         }, new PostActionExecute() {
            @Override
            public void invoke(Action inheritAction) throws CPException {
               // Appends the new entry with a comma separator; for example, "a" plus "b" gives
               // "a,b", while empty or null plus "b" gives "b".
               if (!StringUtils.isEmpty(persistentDisksMetadata)) {
                  persistentDisksMetadata += ",";
               } else {
                  persistentDisksMetadata = "";
               }
               persistentDisksMetadata += addPersistentDiskAction.getPersistentDisksMetadata();
            }
         }, null);
         actionList.add(actionLink);
      }

      /**
       * Writes the current metadata to the surrogate when the link runs, so it must come after the
       * detach and attach links whose post-actions edit that metadata; the post-action mirrors it
       * into the cached VM.
       */
      protected void constructActionLinkForAgentIntegrationUpdate() throws CPException {
         UpdateExtraConfigAction updateReplicaExtraConfigAction = new UpdateExtraConfigAction(
                 this.task, this.vcConnection, ResyncSingleCloneTask.this.rpMoid);
         ActionLink actionLink = new ActionLink(updateReplicaExtraConfigAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
               Map<VcConstants.ExtraConfigKey, String> xconfigToUpdate = new HashMap<>();
               xconfigToUpdate.put(VcConstants.ExtraConfigKey.GUESTINFO_CLONE_PERSISTENT_DISKS,
                       ResyncSingleCloneTask.this.persistentDisksMetadata);
               return new UpdateExtraConfigAction.ExecuteParam(surrogateClone, xconfigToUpdate, null);
            }
         }, new PostActionExecute() {
            @Override
            public void invoke(Action inheritAction) throws CPException {
               surrogateClone.setPersistentDisksMetadata(persistentDisksMetadata);
            }
         }, null);
         this.actionList.add(actionLink);
      }

      private void addAdInfo(AdConfig.AdConnectionSpec spec, boolean reuseAdAcct) {
         this.adSpec = spec;
         this.reuseAcct = reuseAdAcct;
      }

      private void addSurrogateClone(CPVirtualMachine clone) {
         this.surrogateClone = clone;
      }

      private void addRecomposeClone(CPVirtualMachine clone) {
         this.recomposeClone = clone;
      }

      /**
       * At least one of the two VMs must exist. Preserved data is captured only from a recompose
       * clone, so when only a surrogate is known, doWork receives null and steps that need the
       * data fail their assertions.
       */
      final List<ActionLink> build() throws CPException {
         Assert.that((this.surrogateClone != null || this.recomposeClone != null), "Unable to find VM with CloneUUID = " + ResyncSingleCloneTask.this.cloneUuid + " Recompose stopped.", new Object[0]);
         ResyncPreservedData resyncData = null;
         if (this.recomposeClone != null) {
            resyncData = ResyncPreservedData.fromRecomposeClone(this.vcConnection, this.recomposeClone, ResyncSingleCloneTask.this.diskActionSpec);
            ResyncSingleCloneTask.this.configMap = resyncData.toExtraConfigs();
            ResyncSingleCloneTask.this.persistentDisksMetadata = resyncData.persistentDisksMetadata;
         }
         return doWork(resyncData);
      }
   }

   /**
    * Inherits reconfigSurrogate and isWorkNeededForRecomposeClone from ActionLinkBuilder60, and
    * replaces the overall order and the way the surrogate is created.
    */
   private class ActionLinkBuilderLC extends ActionLinkBuilder60 {
      /**
       * Set by ActionLinkBuilderFR's power-off hook when reading the password fails; it makes
       * buildExtraConfigForReconfigVm disable fast refresh on the clone.
       */
      boolean bDisableNextFR = false;

      private ActionLinkBuilderLC(Task task, IVcConnection vcConnection, boolean activate) {
         super(task, vcConnection, activate);
      }

      /**
       * Disks leave the recompose VM first, while it still exists. The flow then shuts down and
       * optionally archives it, creates or reuses a surrogate, and only then destroys the
       * recompose VM. After that it reconfigures and moves the surrogate, adds devices, snapshots
       * or sysprep-customizes it, reattaches disks, resets AD, writes extra config and optionally
       * powers on.
       */
      protected List<ActionLink> doWork(ResyncPreservedData resyncData) throws CPException {
         if (ResyncSingleCloneTask.logger.isDebugEnabled()) {
            ResyncSingleCloneTask.logger.debug("Full Resync for Linked Clone {} started.",
                    new Object[] {ResyncSingleCloneTask.this.singleResyncSpec.cloneName});
         }

         if (ResyncSingleCloneTask.this.isDetachDiskPresent) {
            this.detachPersistentDiskWorkflow();
         }
         if (ResyncSingleCloneTask.this.isResyncDiskPresent) {
            // Reads resyncData.persistentDisks, so this path needs preserved data from a recompose
            // clone.
            this.detachExistingPersistentDisks(ResyncSingleCloneTask.this.recomposeVm.getMoid(),
                    resyncData.persistentDisks);
         }

         shutdownRecomposeClone();
         if (ResyncSingleCloneTask.this.archiveClone()) {
            this.archiveCloneWorkflow();
         }

         boolean isSurrogateDestroyRequired = isDestroySurrogateRequired();
         if (isSurrogateDestroyRequired) {
            poweroffDestroySurrogateClone(false);
         }

         if (ResyncSingleCloneTask.this.surrogate == null || isSurrogateDestroyRequired) {
            createSurrogateClone(resyncData);
         }

         waitForRecomposeClonePowerOff(false);
         destroyRecomposeClone(false);
         reconfigSurrogate();
         moveToTargetFolder(resyncData);

         if (ResyncSingleCloneTask.this.isVgpuEnabled) {
            addvGpuDeviceToSurrogate();
         }

         // Add Dynamic device device, PCI vendor/device ID changes with vGPU profiles
         constructActionLinkToAddDynamicDevice();
         if (ResyncSingleCloneTask.this.isVtpmEnabled) {
            addVtpmDeviceToSurrogate();
         }

         // Sysprep clones get no snapshot here; waitForCloneCustomization waits for their
         // snapshotting state instead.
         if (! ResyncSingleCloneTask.this.isSysprep) {
            createSnapshotForSurrogateClone();
         }

         if (ResyncSingleCloneTask.this.isSysprepDomainJoinEnabled) {
            this.initiateSysprepOnSurrogateClone();
         }

         if (ResyncSingleCloneTask.this.isResyncDiskPresent) {
            this.attachExistingPersistentDisks(ResyncSingleCloneTask.this.surrogateCloneMoId,
                    resyncData.persistentDisks);
         }
         if (ResyncSingleCloneTask.this.isAttachDiskPresent) {
            this.attachPersistentDiskWorkflow(resyncData);
         }
         if (ResyncSingleCloneTask.this.isAttachDiskPresent || ResyncSingleCloneTask.this.isDetachDiskPresent) {
            this.constructActionLinkForAgentIntegrationUpdate();
         }
         handleMachinePassword();
         resetAdAcct();

         // false here makes the pre-action target the surrogate rather than the recompose VM.
         reconfigVm(false);

         if (this.activate) {
            powerOnSurrogate(resyncData, ResyncSingleCloneTask.this.isVgpuEnabled);
         }
         if (ResyncSingleCloneTask.this.waitCustomization) {
            waitForCloneCustomization();
         }
         return this.actionList;
      }

      /**
       * Creates a linked clone in the resync folder, using the delta disk format and disk profile
       * derived from the spec's disk specs.
       */
      protected CreateDesktopAction getCreateDesktopActionForSurrogate(ResyncPreservedData resyncData) throws CPException {
         VirtualDisk.DeltaDiskFormat diskFormat = Util.getOsDeltaDiskFormat(ResyncSingleCloneTask.this.resyncSpec.diskSpecs);
         return new CreateLinkedCloneAction(this.task, this.vcConnection, null, resyncData.cloneUuid, resyncData.computerName, ResyncSingleCloneTask.this.resyncFolderMoId, ResyncSingleCloneTask.this.nicNetworkMoIdsMap, null, null, true, ResyncSingleCloneTask.this.rpMoid, null,
                                            diskFormat, ResyncSingleCloneTask.this.resyncSpec.cloneProfileId,
                 getDesktopDiskProfileId(ResyncSingleCloneTask.this.resyncSpec.diskSpecs));
      }

      protected void reconfigVm(final boolean isFastRefresh) throws CPException {
         UpdateExtraConfigAction updateExtraConfig = new UpdateExtraConfigAction(this.task, this.vcConnection, ResyncSingleCloneTask.this.rpMoid);
         PreActionExecute preAction = new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
               CPVirtualMachine targetVm = isFastRefresh ? ResyncSingleCloneTask.this.recomposeVm : surrogateClone;
               Map<VcConstants.ExtraConfigKey, String> xconfigAdd = buildExtraConfigForReconfigVm();
               return new UpdateExtraConfigAction.ExecuteParam(targetVm, xconfigAdd, null);
            }
         };
         ActionLink actionLink = new ActionLink(updateExtraConfig, preAction, null, null);
         this.actionList.add(actionLink);
      }

      /**
       * Whether this is fast refresh is taken from the builder type, not from the reconfigVm
       * argument. Under sysprep domain join, fast refresh reuses the preserved password and
       * checksum, while a full resync writes the spec name, resets password and DC fields to the
       * default error value and enables fast refresh. Otherwise, the machine password and any
       * cached domain controller are written.
       */
      Map<VcConstants.ExtraConfigKey, String> buildExtraConfigForReconfigVm() throws CPException {
         Map<VcConstants.ExtraConfigKey, String> xconfig = new HashMap<>();
         boolean isFR = ResyncSingleCloneTask.this.isFastRefresh();
         CPVirtualMachine targetVm = isFR ? ResyncSingleCloneTask.this.recomposeVm : this.surrogateClone;

         if (isFR) {
            updateAgentCustomizationFlags(xconfig, targetVm);
            Util.addAdvanceConfigToExtraConfig(ResyncSingleCloneTask.this.advConfig, "machine.id", VcConstants.ExtraConfigKey.MACHINE_ID, xconfig);
         }

         if (ResyncSingleCloneTask.this.isSysprepDomainJoinEnabled) {
            if (isFR) {
               xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_MACHINE_PW,
                       ResyncSingleCloneTask.this.computerAcctPassword);
               xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_MACHINE_PW_CHKSUM,
                       ResyncSingleCloneTask.this.passwordChecksum);
               // Updates both the cached VM flag and the extra config, so isLcFastRefreshCandidate
               // refuses fast refresh for this clone next time.
               if (bDisableNextFR) {
                  targetVm.setIsFastRefreshEnabled(false);
                  xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_FAST_REFRESH_ENABLED, "0");
               }
            } else { //Not FastRefresh
               xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_VM_CUSTOMIZATION_SPEC,
                       ResyncSingleCloneTask.this.resyncSpec.newMasterVmSpec.customizationSpecName);
               xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_MACHINE_PW,
                       VcConstants.ExtraConfigKey.getDefaultErrorValue());
               xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_MACHINE_PW_CHKSUM,
                       VcConstants.ExtraConfigKey.getDefaultErrorValue());
               xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_PREFERRED_DC,
                       VcConstants.ExtraConfigKey.getDefaultErrorValue());
               xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_PREFERRED_SITE,
                       VcConstants.ExtraConfigKey.getDefaultErrorValue());
               xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_FAST_REFRESH_ENABLED,
                       "1");
            }
         } else {
            Util.constructMachinePassword(ResyncSingleCloneTask.this.computerAcctPassword, targetVm.getComputerHostName(), ResyncSingleCloneTask.this.cloneUuid, xconfig);
            if (this.connectedAdController != null) {
               xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_PREFERRED_DC, this.connectedAdController);
            }
         }
         Util.addAdvanceConfigToExtraConfig( ResyncSingleCloneTask.this.advConfig,
                                             "guestinfo.clone.ves.vmhubconfig",
                                             VcConstants.ExtraConfigKey.GUESTINFO_CLONE_VES_VMHUBCONFIG,
                                             xconfig );
         return xconfig;
      }

      /**
       * Starts from 512 and ORs in the replica's flags, 0x80 for sysprep and 0x800 for sysprep
       * domain join. For example, replica flags 64 with both options give 512|64|128|2048 = 2752.
       * The replica is looked up through the target's replica UUID when not already set.
       */
      private void updateAgentCustomizationFlags(Map<VcConstants.ExtraConfigKey, String> xconfig, CPVirtualMachine targetVm) {

         int cutomizationFlag = 512;
         try {
            if (ResyncSingleCloneTask.this.replicaVm == null) {
               ResyncSingleCloneTask.this.replicaVm = this.vcConnection.getVirtualMachineByInstanceUUID(targetVm.getReplicaUuid());
            }
            cutomizationFlag |= ResyncSingleCloneTask.this.replicaVm.getAgentCustomizationFlags().intValue();
         } catch (CPException e) {
            ResyncSingleCloneTask.logger.warn("Failed to get agent customization flags from replica {}", ResyncSingleCloneTask.this.replicaVm.getMoid(), e);
         }

         if (ResyncSingleCloneTask.this.isSysprep) {
           cutomizationFlag |= 0x80;
         }

         if (ResyncSingleCloneTask.this.isSysprepDomainJoinEnabled) {
            cutomizationFlag |= 0x800;
         }

         xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_AGENT_CUSTOMIZATION_FLAGS, String.valueOf(cutomizationFlag));
      }
   }

   /**
    * Base for ActionLinkBuilderLC; the factory never returns this class directly.
    */
   private class ActionLinkBuilder60 extends ActionLinkBuilder {
      private ActionLinkBuilder60(Task task, IVcConnection vcConnection, boolean activate) {
         super(task, vcConnection, activate);
      }

      protected boolean isWorkNeededForRecomposeClone() {
         return (this.recomposeClone != null);
      }

      protected CreateDesktopAction getCreateDesktopActionForSurrogate(ResyncPreservedData resyncData) throws CPException {
         return new CreateForkCloneAction60(this.task, this.vcConnection, null, this.recomposeClone.getCloneUuid(), resyncData.computerName, ResyncSingleCloneTask.this.resyncFolderMoId, VcConstants.VMForkChildType.PERSISTENT, true, ResyncSingleCloneTask.this.rpMoid);
      }

      /**
       * The password is omitted for isLC. Advanced config is passed only when an existing
       * surrogate was reused.
       */
      protected void reconfigSurrogate() throws CPException {
         ReconfigSurrogateCloneAction reconfigSurrogateAction = new ReconfigSurrogateCloneAction(this.task, this.vcConnection, ResyncSingleCloneTask.this.rpMoid, ResyncSingleCloneTask.this.configMap, ResyncSingleCloneTask.this.nicNetworkMoIdsMap, ResyncSingleCloneTask.this.isFirstResync?null:ResyncSingleCloneTask.this.advConfig);
         ActionLink actionLink = new ActionLink(reconfigSurrogateAction, new PreActionExecute() {
                    @Override
                    public ActionInParam invoke() throws CPException {
                       return new ReconfigSurrogateCloneAction.ExecuteParam(ResyncSingleCloneTask.this.replicaVm, ResyncSingleCloneTask.ActionLinkBuilder60.this.surrogateClone, ResyncSingleCloneTask.this.isLC ? null : ResyncSingleCloneTask.this.computerAcctPassword, ResyncSingleCloneTask.ActionLinkBuilder60.this.connectedAdController);
                    }
                 }, null, null);
         this.actionList.add(actionLink);
      }

      /**
       * Recreates or reuses the surrogate before the recompose clone is destroyed, and resets AD
       * before reconfig, so the cached controller is available to the reconfig pre-action.
       */
      protected List<ActionLink> doWork(ResyncPreservedData resyncData) throws CPException {
         shutdownRecomposeClone();
         if (ResyncSingleCloneTask.this.archiveClone()) {
            archiveCloneWorkflow();
         }

         boolean isSurrogateDestroyRequired = isDestroySurrogateRequired();
         if (isSurrogateDestroyRequired) {
            poweroffDestroySurrogateClone(false);
         }

         if (ResyncSingleCloneTask.this.surrogate == null || isSurrogateDestroyRequired) {
            createSurrogateClone(resyncData);
         }

         waitForRecomposeClonePowerOff(false);
         destroyRecomposeClone(false);
         handleMachinePassword();
         resetAdAcct();
         reconfigSurrogate();
         moveToTargetFolder(resyncData);
         activateResyncedClone(resyncData);

         handleGuestRebootForIC(resyncData);
         if (ResyncSingleCloneTask.this.waitCustomization) {
            waitForCloneCustomization();
         }
         return this.actionList;
      }

      protected void activateResyncedClone(ResyncPreservedData resyncData) {
         if (!this.activate) {
            return;
         }
         String cloneName = null;
         if (this.surrogateClone != null) {
            cloneName = this.surrogateClone.getName();
         } else if (resyncData != null) {
            cloneName = resyncData.cloneUuid;
         }
         PowerOnVmAction powerOnAction = new PowerOnVmAction(this.task, this.vcConnection, cloneName, false, ResyncSingleCloneTask.this.rpMoid);
         ActionLink actionLink = new ActionLink(powerOnAction, new PreActionExecute() {
                    @Override
                    public ActionInParam invoke() throws CPException {
                       return new PowerOnVmAction.ExecuteParam(ResyncSingleCloneTask.ActionLinkBuilder60.this.surrogateClone.getMoid(), false);
                    }
                 }, null, null);
         this.actionList.add(actionLink);
      }
   }

   /**
    * Used when isLC is false. Unlike the other builders, it prepares the recompose clone before
    * creating the surrogate and can reuse a matching surrogate in place.
    */
   private class ActionLinkBuilder66 extends ActionLinkBuilder {
      private ActionLinkBuilder66(Task task, IVcConnection vcConnection, boolean activate) {
         super(task, vcConnection, activate);
      }

      /**
       * Work is needed only for a real recompose clone, not for a surrogate or a VM whose clone
       * UUID ends in '$'.
       */
      protected boolean isWorkNeededForRecomposeClone() {
         return (this.recomposeClone != null && !this.recomposeClone.getCloneUuid().endsWith("$") && !this.recomposeClone.isSurrogateClone());
      }

      /**
       * One trailing '$' is stripped from the UUID, so "abc$" becomes "abc". The path is the
       * folder holding the recompose clone; failing to resolve it is logged, and the assertion
       * that follows then stops link building.
       */
      protected CreateDesktopAction getCreateDesktopActionForSurrogate(ResyncPreservedData resyncData) throws CPException {
         String recomposeCloneUuid = this.recomposeClone.getCloneUuid();
         Assert.notNull(recomposeCloneUuid, "recomposeCloneUuid is null");

         if (recomposeCloneUuid.endsWith("$")) {
            recomposeCloneUuid = recomposeCloneUuid.substring(0, recomposeCloneUuid.length() - 1);
         }
         String vmPath = null;
         try {
            vmPath = getRecomposeClonePath(resyncData);
         } catch (Exception e) {
            ResyncSingleCloneTask.logger.warn("Could not get VM path for Recompose clone: " + resyncData.cloneUuid);
         }
         Assert.notNull(vmPath, "vmPath is null");
         return new CreateInstantCloneAction(this.task, this.vcConnection, recomposeCloneUuid, this.recomposeClone.getName(), resyncData.computerName, ResyncSingleCloneTask.this.surrogateFolderMoId, ResyncSingleCloneTask.this.nicNetworkMoIdsMap, resyncData.macAddresses, resyncData.biosUuid, true, ResyncSingleCloneTask.this.rpMoid, vmPath);
      }

      protected void reconfigSurrogate() throws CPException {
         ReconfigSurrogateCloneAction66 reconfigSurrogateAction = new ReconfigSurrogateCloneAction66(this.task, this.vcConnection, ResyncSingleCloneTask.this.rpMoid, ResyncSingleCloneTask.this.advConfig);

         ActionLink actionLink = new ActionLink(reconfigSurrogateAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
               return new ReconfigSurrogateCloneAction66.ExecuteParam(ResyncSingleCloneTask.ActionLinkBuilder66.this.surrogateClone);
            }
         }, null, null);
         this.actionList.add(actionLink);
      }

      /**
       * The recompose clone is powered off, its AD account reset, and it is reconfigured and moved
       * to the resync folder before any surrogate work. A surrogate still on the new image is shut
       * down, reconfigured and powered on rather than recreated. The recompose clone is destroyed
       * only after the disk moves, and the surrogate tag is removed last.
       */
      protected List<ActionLink> doWork(ResyncPreservedData resyncData) throws CPException {
         shutdownRecomposeClone();
         if (ResyncSingleCloneTask.this.archiveClone()) {
            archiveCloneWorkflow();
         }
         waitForRecomposeClonePowerOff(false);
         handleMachinePassword();
         resetAdAcct();
         reconfigRecomposeClone(resyncData);
         moveToResyncFolder(resyncData);

         boolean isSurrogateDestroyRequired = isDestroySurrogateRequired();
         if (isSurrogateDestroyRequired) {
            poweroffDestroySurrogateClone(false);
         }

         if (ResyncSingleCloneTask.this.surrogate == null || isSurrogateDestroyRequired) {
            createSurrogateClone(resyncData);
         } else {
            shutdownSurrogateClone();
            waitForSurrogatePowerOff();
            reconfigSurrogate();
            powerOnSurrogate(resyncData, false);
         }

         if (ResyncSingleCloneTask.this.isDetachDiskPresent) {
            this.detachPersistentDiskWorkflow();
         }

         if (ResyncSingleCloneTask.this.isResyncDiskPresent) {
            this.detachExistingPersistentDisks(ResyncSingleCloneTask.this.recomposeVm.getMoid(),
                    resyncData.persistentDisks);
            this.attachExistingPersistentDisks(ResyncSingleCloneTask.this.surrogateCloneMoId,
                    resyncData.persistentDisks);
         }


         if (ResyncSingleCloneTask.this.isAttachDiskPresent) {
            this.attachPersistentDiskWorkflow(resyncData);
         }
         if (ResyncSingleCloneTask.this.isAttachDiskPresent || ResyncSingleCloneTask.this.isDetachDiskPresent) {
            this.constructActionLinkForAgentIntegrationUpdate();
         }

         destroyRecomposeClone(true);
         handleGuestRebootForIC(resyncData);

         if (ResyncSingleCloneTask.this.waitCustomization) {
            waitForCloneCustomization();
         }

         removeSurrogateTag();

         return this.actionList;
      }

      /**
       * Returns null without preserved data; otherwise it returns the inventory path of the folder
       * that held the recompose clone.
       */
      private String getRecomposeClonePath(ResyncPreservedData resyncData) throws CPException {
         if (resyncData == null) {
            return null;
         }

         String folderMoId = resyncData.folderMoId;
         Assert.notNull(folderMoId, "folderMoId is null");
         CPFolder folder = this.vcConnection.getFolderByMoid(folderMoId);
         Assert.notNull(folder, "Failed to find composed parent folder: " + folder);

         return folder.getPath();
      }

      /**
       * Replaces the base version, which is only for sysprep domain join. It reapplies the
       * preserved MAC addresses and BIOS UUID to the recompose clone.
       */
      protected void reconfigRecomposeClone(ResyncPreservedData resyncData) {
         if (! isWorkNeededForRecomposeClone()) {
            return;
         }

         String[] macAddresses = null;
         String recomposeCloneBiosUuid = null;
         if (resyncData != null) {
            macAddresses = resyncData.macAddresses;
            recomposeCloneBiosUuid = resyncData.biosUuid;
         }
         ReconfigRecomposeCloneAction reconfigRecomposeCloneAction = new ReconfigRecomposeCloneAction(this.task, this.vcConnection, ResyncSingleCloneTask.this.rpMoid, macAddresses, recomposeCloneBiosUuid, null);
         ActionLink actionLink = new ActionLink(reconfigRecomposeCloneAction, new PreActionExecute() {
                    @Override
                    public ActionInParam invoke() throws CPException {
                       return new ReconfigRecomposeCloneAction.ExecuteParam(ResyncSingleCloneTask.ActionLinkBuilder66.this.recomposeClone);
                    }
                 }, null, null);
         this.actionList.add(actionLink);
      }

      /**
       * Removes the surrogate extra-config key from the VM at surrogateCloneMoId when the link
       * runs, so it targets the surrogate recorded by creation.
       */
      private void removeSurrogateTag() {
         UpdateExtraConfigAction removeSurrogateTagAction = new UpdateExtraConfigAction(this.task, this.vcConnection, ResyncSingleCloneTask.this.rpMoid);
         ActionLink actionLink = new ActionLink(removeSurrogateTagAction, new PreActionExecute() {
                    @Override
                    public ActionInParam invoke() throws CPException {
                       CPVirtualMachine vm = ResyncSingleCloneTask.ActionLinkBuilder66.this.vcConnection.getVirtualMachineByMoid(ResyncSingleCloneTask.this.surrogateCloneMoId);
                       List<VcConstants.ExtraConfigKey> xConfig = new ArrayList<>();
                       xConfig.add(VcConstants.ExtraConfigKey.GUESTINFO_SURROGATE);
                       return new UpdateExtraConfigAction.ExecuteParam(vm, null, xConfig);
                    }
                 }, null, null);
         this.actionList.add(actionLink);
      }
   }

   /**
    * Resyncs the recompose clone in place: nothing here creates or destroys a surrogate.
    */
   private class ActionLinkBuilderFR extends ActionLinkBuilderLC {
      private ActionLinkBuilderFR(Task task, IVcConnection vcConnection, boolean activate) {
         super(task, vcConnection, activate);
      }

      @Override
      protected List<ActionLink> doWork(ResyncPreservedData resyncData) throws CPException {
         if (ResyncSingleCloneTask.logger.isDebugEnabled()) {
            ResyncSingleCloneTask.logger.debug("Fast Refresh for Linked Clone {} started.",
                    new Object[] {ResyncSingleCloneTask.this.singleResyncSpec.cloneName});
         }

         reconfigRecomposeClone(resyncData);
         shutdownRecomposeClone();
         waitForRecomposeClonePowerOff(true);
         revertToRootSnapshot();
         reconfigNetwork();
         handleMachinePassword();
         resetAdAcct();

         reconfigVm(true);

         if (this.activate) {
            activateClone();
         }
         return this.actionList;
      }

      /** Reads the machine password and its checksum from the powered-off clone for reuse after fast refresh. */
      @Override
      protected void preserveDataPostRecomposePowerOff() {
         boolean bDataValidated = false;
         if (! ResyncSingleCloneTask.this.isSysprepDomainJoinEnabled) {
            return;
         }

         // Both values default to the error value, so a failed read leaves them as that and
         // buildExtraConfigForReconfigVm writes it.
         ResyncSingleCloneTask.this.computerAcctPassword = VcConstants.ExtraConfigKey.getDefaultErrorValue();
         ResyncSingleCloneTask.this.passwordChecksum = VcConstants.ExtraConfigKey.getDefaultErrorValue();
         try {
            ResyncSingleCloneTask.this.computerAcctPassword = this.vcConnection.getSingleProperty(this.recomposeClone.getMoid(),
                    MoType.VIRTUAL_MACHINE,
                    VcConstants.ExtraConfigKey.GUESTINFO_MACHINE_PW.getExtraConfigValueProperty(), String.class);
            if (ResyncSingleCloneTask.this.computerAcctPassword == null) {
               ResyncSingleCloneTask.logger.warn("Failed to retrieve machine password from clone {}.",
                       new Object[] {this.recomposeClone.getName()});
            } else if (ResyncSingleCloneTask.this.computerAcctPassword.equals("0")
                    || ResyncSingleCloneTask.this.computerAcctPassword.equals(VcConstants.ExtraConfigKey.getDefaultErrorValue())) {
               ResyncSingleCloneTask.logger.warn("Clone {} has invalid machine password: {}",
                       new Object[] {this.recomposeClone.getName(), ResyncSingleCloneTask.this.computerAcctPassword});
            }

            ResyncSingleCloneTask.this.passwordChecksum = this.vcConnection.getSingleProperty(this.recomposeClone.getMoid(),
                    MoType.VIRTUAL_MACHINE,
                    VcConstants.ExtraConfigKey.GUESTINFO_MACHINE_PW_CHKSUM.getExtraConfigValueProperty(),
                    String.class);
            if (ResyncSingleCloneTask.this.passwordChecksum == null) {
               ResyncSingleCloneTask.logger.warn("Failed to retrieve machine password checksum from clone {}.",
                       new Object[] {this.recomposeClone.getName()});
            } else if (ResyncSingleCloneTask.this.passwordChecksum.equals("0")
                    || ResyncSingleCloneTask.this.passwordChecksum.equals(VcConstants.ExtraConfigKey.getDefaultErrorValue())) {
               ResyncSingleCloneTask.logger.warn("Clone {} has invalid machine password checksum: {}",
                       new Object[] {this.recomposeClone.getName(), ResyncSingleCloneTask.this.passwordChecksum});
            }
            // Reached even when a value is null or invalid; only an exception while reading leaves
            // bDataValidated false.
            bDataValidated = true;
         } catch (Exception e) {
            ResyncSingleCloneTask.logger.error("Failed reading extra-config properties from clone VM {} for fast refresh. ErrorMsg: {}",
                    new Object[] {this.recomposeClone.getName(), e.getMessage()});
         }

         if (!bDataValidated) {
            bDisableNextFR = true;
            ResyncSingleCloneTask.logger.warn("Failed to validate computer account password. Disabling next fast refresh for clone {}.",
                    new Object[] {this.recomposeClone.getName()});
         } else {
            ResyncSingleCloneTask.logger.debug("Validated computer account password for clone {}.",
                    new Object[] {this.recomposeClone.getName()});
         }
      }

      /**
       * The network is reconfigured only when the spec differs from the clone's current networks.
       * A failed comparison is logged and skips the reconfig.
       */
      private void reconfigNetwork() {
         try {
            if (!Util.hasNetworkSpecChangedForFastRefresh(ResyncSingleCloneTask.this.nicNetworkMoIdsMap,
                    this.recomposeClone, this.vcConnection)) {
               ResyncSingleCloneTask.logger.debug("No network reconfig required for VM {}.",
                       new Object[] {this.recomposeClone.getName()});
               return;
            }
         } catch (CPException e) {
            ResyncSingleCloneTask.logger.warn("Unable to check if network spec has changed in case of Fast Refresh for VM {}. Skipping network reconfig.",
                    new Object[] {this.recomposeClone.getName(), e});
            return;
         }
         ReconfigNetworkAction reconfigNetworkAction = new ReconfigNetworkAction(this.task, this.vcConnection,
                 ResyncSingleCloneTask.this.nicNetworkMoIdsMap, ResyncSingleCloneTask.this.rpMoid);
         ActionLink actionLink = new ActionLink(reconfigNetworkAction, new PreActionExecute() {
                    @Override
                    public ActionInParam invoke() throws CPException {
                       return new ReconfigNetworkAction.ExecuteParam(ResyncSingleCloneTask.this.getReplicaFromRecomposeVm(),
                               ResyncSingleCloneTask.ActionLinkBuilderFR.this.recomposeClone.getMoid());
                    }
                 }, null, null);
         this.actionList.add(actionLink);
      }

      /**
       * The root snapshot moid is read at build time from the recompose clone.
       */
      private void revertToRootSnapshot() throws CPException {
         RevertToSnapshotAction revertToRootSnapshotAction = new RevertToSnapshotAction(this.task, this.vcConnection,
                 this.recomposeClone.getRootSnapshotMoid());
         ActionLink actionLink = new ActionLink(revertToRootSnapshotAction, null, null, null);
         this.actionList.add(actionLink);
      }

      /**
       * Powers on the recompose clone itself, passing the vGPU flag, links, filter and the host
       * set through setHost.
       */
      private void activateClone() throws CPException {
         PowerOnVmAction powerOnAction = new PowerOnVmAction(this.task, this.vcConnection, this.recomposeClone.getName(), false,
                 ResyncSingleCloneTask.this.rpMoid, true);
         ActionLink actionLink = new ActionLink(powerOnAction, new PreActionExecute() {
                    @Override
                    public ActionInParam invoke() throws CPException {
                       return new PowerOnVmAction.ExecuteParam(ResyncSingleCloneTask.ActionLinkBuilderFR.this.recomposeClone.getMoid(),
                               ResyncSingleCloneTask.this.isVgpuEnabled, ResyncSingleCloneTask.this.fullLinks,
                               ResyncSingleCloneTask.this.filter, false, ResyncSingleCloneTask.this.host);
                    }
                 }, null, null);
         this.actionList.add(actionLink);
      }
   }

   /**
    * Identity of the recompose clone captured while links are built, before it is destroyed, so
    * the surrogate can take over its name, folder, BIOS UUID, MAC addresses and disks.
    */
   private static class ResyncPreservedData {
      private String cloneName;

      private String computerName;

      private String cloneUuid;

      private String biosUuid;

      private String folderMoId;

      private Integer agentCustomizationFlags;

      private String[] macAddresses;

      private VirtualDevice[] persistentDisks;

      private String persistentDisksMetadata;

      /**
       * Throws when the persistent disk lookup returns null. The BIOS UUID prefers the resync
       * target value. The MAC addresses prefer non-empty resync target values, then forked-clone
       * values, then DVS-backed cards, then any card; if none is found, only a warning is logged.
       */
      private static ResyncPreservedData fromRecomposeClone(IVcConnection vcConnection, CPVirtualMachine clone, PersistentDiskActionSpec diskActionSpec) throws CPException {
         Assert.notNull(clone, "Clone is null");
         ResyncPreservedData ret = new ResyncPreservedData();
         ret.cloneName = clone.getName();
         ret.computerName = clone.getComputerHostName();
         ret.cloneUuid = clone.getCloneUuid();
         ret.folderMoId = clone.getParent();
         ret.persistentDisksMetadata = clone.getPersistentDisksMetadata();
         ret.persistentDisks = getCloneResyncDisksForVm(vcConnection, clone.getMoid(), diskActionSpec);
         if (ret.persistentDisks == null) {
            throw new CPException("Failed to retrieve persistent disks of clone " + clone.getName());
         }
         ret.agentCustomizationFlags = clone.getAgentCustomizationFlags();
         ret
                 .biosUuid = (clone.getResyncTargetBiosUuid() != null) ? clone.getResyncTargetBiosUuid() : clone.getBiosUuid();
         ret
                 .macAddresses = (clone.getResyncTargetMacAddresses() != null && (clone.getResyncTargetMacAddresses()).length > 0) ? clone.getResyncTargetMacAddresses() : clone.getForkedCloneMacAddress();
         if (ArrayUtils.isEmpty(ret.macAddresses)) {
            List<VirtualEthernetCard> networkCards = clone.getEthernetCardsWithDVSBacking();
            if (CollectionUtils.isNotEmpty(networkCards)) {
               ret.macAddresses = networkCards.stream().map(networkCard -> networkCard.getMacAddress()).collect(Collectors.toList()).toArray(new String[0]);
            } else {
               if (ResyncSingleCloneTask.logger.isDebugEnabled()) {
                  ResyncSingleCloneTask.logger.debug("Unable to find DVS backing network cards from recompose clone: " + clone.getName() + ". Fall back to non DVS network cards.");
               }
               networkCards = clone.getEthernetCards(false);
               if (CollectionUtils.isNotEmpty(networkCards)) {
                  ret.macAddresses = networkCards.stream().map(networkCard -> networkCard.getMacAddress()).collect(Collectors.toList()).toArray(new String[0]);
               } else {
                  ResyncSingleCloneTask.logger.warn("Unable to find ethernet cards from recompose clone: " + clone.getName());
               }
            }
         }
          return ret;
      }

      /**
       * Metadata is added only when it is non-empty; the name, folder, BIOS UUID and serialized
       * MAC list are always put.
       */
      private Map<VcConstants.ExtraConfigKey, String> toExtraConfigs() {
         Map<VcConstants.ExtraConfigKey, String> xConfigs = new HashMap<>();
         xConfigs.put(VcConstants.ExtraConfigKey.CP_RESYNC_TO_NAME, this.cloneName);
         xConfigs.put(VcConstants.ExtraConfigKey.CP_RESYNC_TO_FOLDER, this.folderMoId);
         xConfigs.put(VcConstants.ExtraConfigKey.CP_RESYNC_TO_BIOS_UUID, this.biosUuid);
         xConfigs.put(VcConstants.ExtraConfigKey.GUESTINFO_RESYNC_MAC_ADDR, VcUtil.serializeList(Arrays.asList(this.macAddresses)));

         if (StringUtils.isNotEmpty(this.persistentDisksMetadata)) {
            xConfigs.put(VcConstants.ExtraConfigKey.GUESTINFO_CLONE_PERSISTENT_DISKS, this.persistentDisksMetadata);
         }

         return xConfigs;
      }
   }

   /**
    * Returns null for a null or unsupported version, which build's assertion turns into a failure.
    * isLC picks ActionLinkBuilderFR when fast refresh applies and ActionLinkBuilderLC otherwise;
    * everything else gets ActionLinkBuilder66.
    */
   private class ActionLinkBuilderFactory {
      private ResyncSingleCloneTask.ActionLinkBuilder getActionLinkBuilder(VcVersion vcVersion) {
         if (vcVersion != null && vcVersion.isSupported()) {
            if (ResyncSingleCloneTask.this.isLC) {
               if (ResyncSingleCloneTask.this.isLcFastRefreshCandidate()) {
                  return  new ActionLinkBuilderFR(ResyncSingleCloneTask.this, ResyncSingleCloneTask.this.vcConnection, ResyncSingleCloneTask.this.resyncSpec.activate);
               }

               return new ActionLinkBuilderLC(ResyncSingleCloneTask.this,
                       ResyncSingleCloneTask.this.vcConnection, ResyncSingleCloneTask.this.resyncSpec.activate);
            }
            return new ActionLinkBuilder66(ResyncSingleCloneTask.this,
                    ResyncSingleCloneTask.this.vcConnection, ResyncSingleCloneTask.this.resyncSpec.activate);
          }
          return null;
      }
   }

   /**
    * Refuses fast refresh when sysprep domain join is on and the clone has fast refresh disabled.
    * It also refuses for archiving, any disk action, a missing root snapshot, a changed image or
    * replica lookup failure, or a changed customization spec.
    */
   private boolean isLcFastRefreshCandidate() {
      if (this.isSysprepDomainJoinEnabled && this.recomposeVm != null && ! this.recomposeVm.isFastRefreshEnabled()) {
         return false;
      }

      if (archiveClone() || isModifyPersistentDiskActionPresent()) {
         // Fast Refresh can't handle an archive request or an attached/detached disk.
         return false;
      }
      if (!isSnapshotted()) {
         // Fast Refresh requires a Snapshotted Clone.
         return false;
      }
      if (isImageChanged(getReplicaFromRecomposeVm()) || isCloneConfigChanged()) {
         return false;
      }
      return true;
   }

   /**
    * Depends on builder being set, so it returns false before build runs.
    */
   public boolean isFastRefresh() {
      return (this.builder instanceof ActionLinkBuilderFR);
   }

   public String getCloneName() {
      if (this.recomposeVm == null) {
         return this.singleResyncSpec.cloneName;
      }
      return this.recomposeVm.getName();
   }

   public CPVirtualMachine getRecomposeVm() {
      return this.recomposeVm;
   }

   /**
    * Returns null when there is no recompose VM or the replica lookup fails; isImageChanged treats
    * null as changed.
    */
   private CPVirtualMachine getReplicaFromRecomposeVm() {
      if (this.recomposeVm == null) {
         if (logger.isDebugEnabled())
            logger.debug("Try to get replica from the recompose vm {} but it's not found.", new Object[] { this.singleResyncSpec.cloneName });
         return null;
      }

      CPVirtualMachine replicaVm = null;
      String replicaUuid = this.recomposeVm.getReplicaUuid();

      try {
         replicaVm = this.vcConnection.getVirtualMachineByInstanceUUID(replicaUuid);
      } catch (CPVcSubsystemException|CPVcException e) {
         logger.warn("Failed to retrieve the replica vm for recompose VM {}.", this.recomposeVm.getName());
      }
      return replicaVm;
   }

   /**
    * A write lock keyed by clone UUID. It contends with resync, create, delete, power-op and
    * finalize tasks for the same clone, and once unblocked the task resumes.
    */
   private static LockManager.InterTaskLock getResyncSingleCloneLock(String cloneUUID) throws CPException {
      LockManager.InterTaskLock cloneLock = new LockManager.InterTaskLock(cloneUUID, LockManager.InterTaskLock.LOCK_TYPE.WRITE, ResyncSingleCloneTask.class) {
         protected boolean contendsOn(LockManager.InterTaskLock otherLock) {
            return (otherLock.taskClz == ResyncSingleCloneTask.class || otherLock.taskClz == CreateSingleCloneTask.class || otherLock.taskClz == DeleteSingleCloneTask.class || otherLock.taskClz == SingleClonePowerOpTask.class || otherLock.taskClz == FinalizeSingleCloneTask.class);
         }

         protected LockManager.InterTaskLock.UNLOCKING_RESULT unblockedBy(LockManager.InterTaskLock otherLock) {
            return LockManager.InterTaskLock.UNLOCKING_RESULT.RESUME;
         }
      };
      return cloneLock;
   }

   /**
    * The version is validated first. The builder is stored before it builds, so isFastRefresh
    * works during building, and it receives AD settings and both VMs found at construction.
    */
   public List<ActionLink> build(VcVersion version) throws CPException {
      version.validateVersionSupport();
      List<ActionLink> links = new ArrayList<>();
      this.builder = (new ActionLinkBuilderFactory()).getActionLinkBuilder(version);
      Assert.notNull(this.builder, "builder should not be null");
      this.builder.addAdInfo(this.resyncSpec.adConnSpec, this.resyncSpec.reuseAdAccount);
      this.builder.addSurrogateClone(this.surrogate);
      this.builder.addRecomposeClone(this.recomposeVm);
      links.addAll(this.builder.build());
      return links;
   }

   public Map<String, String> getAdvConfig() {
      return this.advConfig;
   }
}
