/*
 * Builds and holds the ordered chain of actions that provisions one clone VM from a replica,
 * either as a linked clone or as an instant/fork clone. The constructor copies settings from the
 * provisioning spec and the per-clone spec, decides how the AD account is handled, and calls build
 * once to produce the action links. Before the links run, the caller must supply the replica,
 * parent, host and datastore through the setters. Each link's pre-action reads this task's fields
 * when it executes, so results of earlier links reach later ones through shared fields: the
 * clone's moid, the AD controller, the folder moid, the disk path and the disk metadata. A write
 * lock keyed by the clone UUID is attached so that other single-clone tasks can be coordinated
 * with this one.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.AdAction;
import com.vmware.daas.cloneprep.action.AddDynamicDirectPathDeviceAction;
import com.vmware.daas.cloneprep.action.AddPersistentDiskAction;
import com.vmware.daas.cloneprep.action.AddToAdDomainAction;
import com.vmware.daas.cloneprep.action.AddVgpuDeviceAction;
import com.vmware.daas.cloneprep.action.AddVtpmDeviceAction;
import com.vmware.daas.cloneprep.action.CheckKMServerAction;
import com.vmware.daas.cloneprep.action.CreateDesktopAction;
import com.vmware.daas.cloneprep.action.CreateFolderAction;
import com.vmware.daas.cloneprep.action.CreateForkCloneAction60;
import com.vmware.daas.cloneprep.action.CreateForkCloneAction65;
import com.vmware.daas.cloneprep.action.CreateInstantCloneAction;
import com.vmware.daas.cloneprep.action.CreateLinkedCloneAction;
import com.vmware.daas.cloneprep.action.CreateSnapshotAction;
import com.vmware.daas.cloneprep.action.CustomizeVmAction;
import com.vmware.daas.cloneprep.action.MoveDiskAction;
import com.vmware.daas.cloneprep.action.PowerOnVmAction;
import com.vmware.daas.cloneprep.action.ReconfigNetworkAction;
import com.vmware.daas.cloneprep.action.RecreateDiskAction;
import com.vmware.daas.cloneprep.action.ResetAdDomainAction;
import com.vmware.daas.cloneprep.action.SetVmUuidAction;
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
import com.vmware.daas.cloneprep.common.ClonePrepContext;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PostActionExecute;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.SysprepUtil;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.common.util.VGpuUtil;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupUtil;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator.LinkFilter;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.AdConfig.AdConnectionSpec;
import com.vmware.daas.cloneprep.service.AdvancedConfigurationSpec;
import com.vmware.daas.cloneprep.service.CloneProvisioningSpec;
import com.vmware.daas.cloneprep.service.DiskInfo;
import com.vmware.daas.cloneprep.service.DiskInfo.ExistingDiskInfo;
import com.vmware.daas.cloneprep.service.Feature;
import com.vmware.daas.cloneprep.service.PersistentDiskActionSpec;
import com.vmware.daas.cloneprep.service.ProvisioningDiskSpec;
import com.vmware.daas.cloneprep.service.SingleCloneCreationSpec;
import com.vmware.daas.cloneprep.vcsubsystem.GuestInfo;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants.ExtraConfigKey;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants.GUEST_CUSTOMIZATION_STATE;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants.VMForkChildType;
import com.vmware.daas.cloneprep.vcsubsystem.VirtualDisk.DeltaDiskFormat;
import com.vmware.daas.cloneprep.workflowengine.LockManager.InterTaskLock;
import com.vmware.daas.vimclient.VcVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts both as the task that runs the actions and as the generator of its own action list. The
 * links are built in the constructor, so every field that build reads must be set before that
 * call.
 */
public class CreateSingleCloneTask extends SingleCloneTask implements ActionListGenerator {
   private static final CPLogger logger = new CPLogger(CreateSingleCloneTask.class);

   // input params
   private IVcConnection vcConnection;
   /**
    * Set only through setReplicaVm. The create-desktop, network, disk and power pre-actions
    * dereference it, so it must be set before execution.
    */
   private CPVirtualMachine replicaVm;
   /**
    * Optional; when null, the create-desktop parameter gets a null parent moid. The instant-clone
    * vGPU flag calculation dereferences it.
    */
   private CPVirtualMachine parentVm;
   /**
    * Set through setCloneDatastore and dereferenced by several pre-actions for its moid, name and
    * multiple-host-access flag.
    */
   private CPDatastore datastore;
   /**
    * Starts as the spec's moid. build overwrites it when the named folder already exists, and the
    * create-folder post-action overwrites it when the folder is created.
    */
   private String folderMoId;
   private final String folderName;
   private String cloneName;
   private String computerName;
   /**
    * Generated when AD is done in band, taken from the clone spec for out-of-band AD, and left
    * null when sysprep domain join handles the account.
    */
   private String computerAcctPassword;
   private boolean persistentClone;
   /**
    * Moid of the new clone. It is filled by the create-desktop post-action and read at execution
    * time by nearly every later pre-action, so those links must run after the create-desktop link.
    */
   private String forkCloneMoId;
   private String forkCloneSnapshotMoid;
   /**
    * Filled by the set-UUID post-action from the UUID the action reports.
    */
   private String resultingCloneUuid;
   private CPHost selectedHost;
   private String rpMoid;
   private AdvancedConfigurationSpec advConfigSpec;
   private final boolean reuseAdAcct;
   private final boolean activate;
   private final AdConnectionSpec adSpec;
   private final boolean doAd;
   private Map<String, Set<String>> nicNetworkMoIdsMap;
   private boolean waitCustomization;
   private final CloneProvisioningSpec provSpec;
   private PersistentDiskActionSpec diskActionSpec;
   /**
    * Computed by the move-disk pre-action and then read by the recreate-disk pre-action, which
    * makes their order in build required.
    */
   private String recreateDiskDestinationPath;
   /**
    * Passed unchanged to the power-on parameter, together with filter. Neither is checked for null
    * here.
    */
   private List<InternalVmLink> fullLinks;
   private LinkFilter filter;
   private boolean isVtpmEnabled;
   private boolean isVgpuEnabled;
   private boolean isHotplugFlipped;
   private final boolean isLC;
   private final boolean isLinuxVm;
   private final boolean isSysprep;
   private final boolean isSysprepDomainJoinEnabled;
   /**
    * True when the disk action spec carries a provisioning disk spec. It gates the disk links and
    * adds a bit to the agent customization flags.
    */
   private boolean isPersistentDiskPresent;
   /**
    * True only when a persistent disk is present and it refers to an existing disk, which selects
    * move-and-recreate instead of add.
    */
   private boolean isRecreateDiskPresent;

   // output
   private String connectedAdController;
   /**
    * Produced by the add-disk or recreate-disk post-action, then pushed into the clone's extra
    * config and cached on clonedVm.
    */
   private String persistentDisksMetadata;

   private CPVirtualMachine clonedVm; // cache clonedVm here for efficient retrieval
   /**
    * Validates the inputs, then derives every flag before calling build, because build and its
    * helpers read those flags immediately. It also performs a folder lookup on the connection
    * while building.
    */
   public CreateSingleCloneTask(Request request, IVcConnection vcConnection, boolean isLC,
                          CloneProvisioningSpec provSpec,
                          SingleCloneCreationSpec singleCloneSpec) throws CPException {
      super(request, singleCloneSpec.cloneUUID);
      Assert.notNull(request, "Request is null.");
      Assert.notNull(vcConnection, "vcConnection is null");
      Assert.notNull(provSpec, "CloneProvisioningSpec is null");
      Assert.notNull(singleCloneSpec, "SingleCloneSpec is null");
      Assert.that(StringUtils.isNotEmpty(singleCloneSpec.cloneUUID), "CloneUUID is empty.");
      Assert.that(StringUtils.isNotEmpty(singleCloneSpec.cloneName), "Clone Name is empty.");
      Assert.that(StringUtils.isNotEmpty(singleCloneSpec.guestComputerName), "Guest Computer Name is empty.");

      this.vcConnection = vcConnection;
      this.provSpec = provSpec;
      this.reuseAdAcct = this.provSpec.reuseAdAccount;
      this.activate = this.provSpec.activate;
      this.adSpec = this.provSpec.adConnSpec;
      this.waitCustomization = this.provSpec.waitForCustomization;
      this.folderMoId = this.provSpec.folderMoid;
      this.folderName = this.provSpec.folderName;
      this.persistentClone = this.provSpec.persistentClone;
      this.rpMoid = this.provSpec.computeSpec.resourcePoolMoId;
      this.cloneName = singleCloneSpec.cloneName;
      this.computerName = singleCloneSpec.guestComputerName;
      this.isLC = isLC;
      this.diskActionSpec = this.provSpec.diskActionSpec;

      this.advConfigSpec = new AdvancedConfigurationSpec();
      // Both inputs may be null. The merged map backs getAdvConfig, and the Linux, vGPU, vTPM and
      // hotplug checks below read it.
      this.advConfigSpec.configMap = Util.mergeMaps(provSpec.advancedConfig == null ? null : provSpec.advancedConfig.configMap,
                                                   singleCloneSpec.advConfig == null ? null : singleCloneSpec.advConfig.configMap);

      // Maps each NIC to its set of network moids. Only the instant and fork-clone-65 create
      // actions and the linked-clone action receive it.
      this.nicNetworkMoIdsMap = Util.getNicNetworkMoIdsMap(provSpec.networkSpecs);

      this.isSysprep = SysprepUtil.isSysprepCustomization(provSpec.masterVmSpec);
      this.isSysprepDomainJoinEnabled = SysprepUtil.isSysprepDomainJoinEnabled(provSpec.guestCustSpec);
      // A domain-joining sysprep clone needs a customization spec name, because the create-desktop
      // pre-action and the customize link both use it.
      if (isSysprepDomainJoinEnabled) {
         Assert.notNull(provSpec.masterVmSpec.customizationSpecName,
                        "VM Customization spec must be specified for sysprep customization");
      }

      // Must precede the password generation below, which varies with the guest OS.
      this.isLinuxVm = Util.isLinuxVm(this.advConfigSpec);
      // Do ad if: 1) its not out of band ad operation
      // && 2) if sysprep clone, domain join must not be enabled
      // Adding isSysprepDomainJoinEnabled check as sysprep clones do ad by itself.
      doAd = !ClonePrepContext.get().isOutOfBandAdOperation() && !isSysprepDomainJoinEnabled;

      // Three cases follow. With in-band AD and no sysprep domain join, a password is generated.
      // With out-of-band AD and no domain join, the supplied machine password is required and
      // used. With domain join, no password is set at all.
      if (doAd) {
         Assert.notNull(adSpec, "AdConnectionSpec must be present as ad operation is not out of band");
         logger.info("Create Instant Clone VM {} for in band AD Operation", cloneName);
         this.computerAcctPassword = AdOperation.generateComputerAccountDomainPassword(this.isLinuxVm);
      } else if (!isSysprepDomainJoinEnabled) {
         Assert.notNull(singleCloneSpec.machinePassword,  "Machine password must be supplied for out of band AD");
         logger.info("Create Instant Clone VM {} for out of band AD operation", cloneName);
         this.computerAcctPassword = singleCloneSpec.machinePassword;
      } else {
         logger.info("Create Instant Clone VM {} for SysPrep AD Domain Join", cloneName);
      }

      // Only the merged advanced config decides whether vGPU is enabled.
      this.isVgpuEnabled = (Util.isAdvancedConfigEnabled(this.advConfigSpec, "cloneprep.vgpu.enabled"));
      this.isHotplugFlipped = Util.isHotplugFlipped(getAdvConfig());
      VcVersion version = vcConnection.getVcVersion();
      // vTPM is decided by an advanced-config key; the passed version does not affect the result.
      this.isVtpmEnabled = isVtpmEnabled(version);
      // set is persistentDisk & recreateDisk
      if (diskActionSpec != null && diskActionSpec.provisioningDiskSpec != null) {
         isPersistentDiskPresent = true;
         if (diskActionSpec.provisioningDiskSpec.attachableDiskInfo.existingDiskInfo != null) {
            isRecreateDiskPresent = true;
         }
      }

      // Runs last among the flag setup, because build branches on doAd, isLC, isSysprep, the vGPU,
      // vTPM and disk flags, and the folder fields.
      addActionLinks(build(version));

      // set inter task lock
      setInterTaskLock(getCreateSingleCloneLock(singleCloneSpec.cloneUUID));
      TaskStateDo taskDo = new BaseTaskStateDo(
                                 UUID.randomUUID().toString(),
                                 this.getClass().getSimpleName());
      // Total shares are computed from the actions just added, so this must follow addActionLinks.
      taskDo.setTotalShares(Util.getTotalShares(getActions()));
      setTaskState(taskDo);
   }

   /**
    * Rejects null. The vGPU flag calculation for instant clones calls a method on this VM, so it
    * must be set in that configuration.
    */
   public void setParentVm(CPVirtualMachine vm) {
      Assert.notNull(vm, "Parent Vm is null");
      this.parentVm = vm;
   }

   public void setSelectedHost(CPHost host) {
      Assert.notNull(host, "Selected host is null");
      this.selectedHost = host;
   }

   /**
    * Must be set before execution. The create-desktop pre-action reads the replica's agent
    * customization flags, and the disk pre-actions look up one of its snapshots.
    */
   public void setReplicaVm(CPVirtualMachine vm) {
      Assert.notNull(vm, "Replica Vm is null");
      this.replicaVm = vm;
   }

   /**
    * Required before the create-desktop and power-on pre-actions, which call methods on it.
    */
   public void setCloneDatastore(CPDatastore ds) {
      Assert.notNull(ds, "Clone Datastore is null");
      this.datastore = ds;
   }
   /**
    * Forwarded as-is to the power-on action; a null list is accepted here.
    */
   public void setFullLinks(List<InternalVmLink> fullLinks) {
      this.fullLinks = fullLinks;
   }
   public void setFilter(LinkFilter filter) {
      this.filter = filter;
   }

   /*
    * Extract the vGpu Profile  ID from the instant clone call.
    */
   private String getVgpuProfileId() {

      // Returns null when vGPU is off. When vGPU is on, the result is whatever the map holds for
      // the profile key, which may also be null.
      if (!isVgpuEnabled) {
         return null;
      }
      return getAdvConfig().get("cloneprep.vgpu.profile.id");
   }

   /*
    * Determine the agent customization flags for the clone. The flags are first obtained from the replica.
    * For instant clones, the flags are then determined based on the combination of vGpu, VTpm, RTC Flip.
    * For sysprep linked clones, the sysprep flags are added.
    */
   private int getAgentCustomizationFlagValues(boolean isLC) {
      // Bits from each source are OR-ed together, so they accumulate. For example, a sysprep
      // linked clone with domain join and a persistent disk, whose replica reports 0, gets 0x80 |
      // 0x800 | 0x2000 = 0x2880 (10368).
      int agentCustomizationFlagValue = 0;

      // A failure to read the replica's flags is logged and tolerated. The value then starts from
      // 0 rather than aborting clone creation.
      try {
         agentCustomizationFlagValue |= this.replicaVm.getAgentCustomizationFlags();
      } catch (CPException e) {
         logger.warn("Failed to get agent customization flags from replica {}", this.replicaVm.getMoid(), e);
      }

      // The vGPU, hotplug and vTPM contributions apply only to instant/fork clones. Linked clones
      // get only the sysprep bits, and only when sysprep is used.
      if (!isLC) {
         if (isVgpuEnabled) {
            String vGpuProfileId = getVgpuProfileId();
            agentCustomizationFlagValue |= VGpuUtil.calculateAgentCustomizationFlags(vGpuProfileId,
                                                                                     this.parentVm.getmMasterVmVgpuProfileId(),
                                                                                     this.cloneName);
         }
         // Add NEEDS_REBOOT flag if RTC Flip is enabled or vTpm is enabled.
         if (this.isHotplugFlipped || isVtpmEnabled) {

            agentCustomizationFlagValue |= 1;
         }
      } else if (this.isSysprep) {
         agentCustomizationFlagValue |= 0x80;
         if (this.isSysprepDomainJoinEnabled) {
            agentCustomizationFlagValue |= 0x800;
         }
      }

      // Applies to both clone kinds whenever a persistent disk spec was supplied.
      if (this.isPersistentDiskPresent) {
         agentCustomizationFlagValue |= 0x2000;
      }

      return agentCustomizationFlagValue;
   }

   private ActionLink constructActionLinkForAddAdAcct(final AdConnectionSpec adConnSpec) {
      // The container path is required here, though the reset path below does not check it.
      Assert.notNull(adConnSpec, "Ad spec is null");
      Assert.notNull(adConnSpec.containerPath, "Ad spec contains null container path");
      // Uses the generated or supplied computer account password and the guest computer name as
      // the account identity.
      final AddToAdDomainAction createAdAcctAction =
         new AddToAdDomainAction(this, adConnSpec,
                                 adConnSpec.containerPath,
                                 this.computerName, this.computerAcctPassword,
                                 "Account created for VMware Instant Clone.");

      // Once add account finishes, connectedAdController will be set
      PostActionExecute cachePreferredAD = new PostActionExecute() {

         @Override
         public void invoke(Action inheritAction) throws CPException {
            CreateSingleCloneTask.this.connectedAdController = createAdAcctAction.getConnectedAdController();
         }
      };
      // There is no pre-action; the post-action copies the controller the action connected to, so
      // the later create-desktop pre-action can publish it as the preferred DC.
      ActionLink actionLink = new ActionLink(createAdAcctAction, null, cachePreferredAD, null);
      return actionLink;
   }

   private ActionLink constructActionLinkForResetAdAcct(final AdConnectionSpec adConnSpec) {
      Assert.notNull(adConnSpec, "Ad spec is null");
      // Chosen instead of the add link when the provisioning spec asks to reuse an existing AD
      // account.
      final ResetAdDomainAction resetAdAcctAction = new ResetAdDomainAction(this, this.adSpec,
                                                                            this.adSpec.containerPath,
                                                                            this.computerName,
                                                                            this.computerAcctPassword);
      PostActionExecute cachePreferredAD = new PostActionExecute() {

         @Override
         public void invoke(Action inheritAction) throws CPException {
            CreateSingleCloneTask.this.connectedAdController = resetAdAcctAction.getConnectedAdController();
         }
      };

      // The pre-action passes the Linux flag to the reset action at execution time; the
      // post-action records the connected controller as in the add path.
      ActionLink actionLink =
         new ActionLink(resetAdAcctAction,
                        new PreActionExecute() {
                           @Override
                           public ActionInParam invoke() throws CPException {
                              return new AdAction.ExecuteParam(CreateSingleCloneTask.this.isLinuxVm);
                           }
                        },
                        cachePreferredAD,
                        null);
      return actionLink;
   }

   // folder doesn't exist in VC, create it.
   private ActionLink constructActionLinkForCreateFolder() throws CPException {
      if (this.folderMoId == null && this.folderName == null) {
         throw new CPException("Must have folder Moid or folder Name");
      }
      final CreateFolderAction createFolderAction =
         new CreateFolderAction(this, this.vcConnection, this.folderName,
                                this.folderMoId, this.rpMoid);

      // Caches result of createFolder action to folderMoId
      // which can be used by subsequent actions
      ActionLink actionLink =
         new ActionLink(createFolderAction, null, new PostActionExecute() {

            @Override
            public void invoke(Action inheritAction) throws CPException {
               // The result is read from the action returned by getEffectiveAction for the passed
               // inheritAction rather than from createFolderAction itself. It is stored so that
               // the create-desktop pre-action sees the new moid.
               CreateFolderAction effectiveAction =
                  (CreateFolderAction)createFolderAction.getEffectiveAction(inheritAction);
               CreateSingleCloneTask.this.folderMoId = effectiveAction.getResultFolderMoId();
            }
         }, null);
      return actionLink;
   }

   /**
    * Picks the clone action from the clone kind and the connection's version. The pre-action
    * gathers extra config and the runtime inputs, and the post-action captures the new clone's
    * moid for every later link.
    */
   private ActionLink constructActionLinkForCreateDesktop(VcVersion version) throws CPException {
      CreateDesktopAction createDesktopAction = null;
      if (this.isLC) {
         // The OS disk's delta format and the clone and disk profile IDs come from the
         // provisioning spec's disk specs.
         final DeltaDiskFormat diskFormat = Util.getOsDeltaDiskFormat(this.provSpec.cloneDiskSpecs);
         createDesktopAction =
            new CreateLinkedCloneAction(this, this.vcConnection, this.getCloneUUID(),
                  this.cloneName, this.computerName, this.folderMoId, nicNetworkMoIdsMap, null, null,
                  false, this.rpMoid, null, diskFormat, this.provSpec.cloneProfileId,
                  this.getDesktopDiskProfileId(this.provSpec.cloneDiskSpecs));
      } else {
         // VC70 and VC66 use the instant clone action and VC65 uses the 6.5 fork clone action; any
         // other compatibility value falls to the 6.0 fork action. Only the first two take the NIC
         // network map.
         switch( version.getMaxCompatVersion() ){
            case VC70:
            case VC66:
               createDesktopAction =
               new CreateInstantCloneAction(this, this.vcConnection, getCloneUUID(),
                     this.cloneName, this.computerName, this.folderMoId,
                     nicNetworkMoIdsMap, null, null, false, this.rpMoid, null);

               break;
            case VC65:
               // persistentClone selects a PERSISTENT or NONPERSISTENT fork child.
               createDesktopAction = new CreateForkCloneAction65(
                  this, this.vcConnection, this.getCloneUUID(),
                  this.cloneName, this.computerName,
                  this.folderMoId,
                  persistentClone ? VMForkChildType.PERSISTENT : VMForkChildType.NONPERSISTENT,
                  false, this.rpMoid, nicNetworkMoIdsMap);
               break;
            default:
               createDesktopAction =
                  new CreateForkCloneAction60(this, this.vcConnection,
                                              this.getCloneUUID(),
                                              this.cloneName, this.computerName,
                                              this.folderMoId,
                                              persistentClone ? VMForkChildType.PERSISTENT : VMForkChildType.NONPERSISTENT,
                                              false, this.rpMoid);
               break;
         }
      }

      // Copied to a final local so that the anonymous post-action can refer to it.
      final CreateDesktopAction finalCloneAction = createDesktopAction;
      ActionLink actionLink =
         new ActionLink(finalCloneAction,

           // PreAction
           new PreActionExecute() {

              @Override
              public ActionInParam invoke() throws CPException {
                 // Extra config starts from the merged advanced config. The entries below are then
                 // added or overwritten for this clone.
                 Map<ExtraConfigKey, String> xconfig = Util.toExtraConfigs(getAdvConfig());
                 // Linked clones additionally carry the parent master VM's basic properties,
                 // looked up on the connection when the link executes.
                 if (isLC) {
                    InternalVmLookupUtil.MasterVmProperties masterProps =
                         InternalVmLookupUtil.getMasterVmProperties(vcConnection,
                               InternalVmLookupUtil.fromProvisionSpec(provSpec), InternalVmType.PARENT);
                     xconfig.put(ExtraConfigKey.CP_MASTER_META_DATA, masterProps.flattenBasic());
                 }

                 // Computed at execution time because it needs the replica and parent VMs, which
                 // are set after construction.
                 int agentCustomizationFlagValue = getAgentCustomizationFlagValues(isLC);

                 // A zero flag value leaves the key out entirely instead of writing "0".
                 if (agentCustomizationFlagValue != 0) {
                     xconfig.put(ExtraConfigKey.GUESTINFO_AGENT_CUSTOMIZATION_FLAGS,String.valueOf(agentCustomizationFlagValue));
                 }

                 // connectedAdController was filled by the AD link's post-action, which build
                 // places ahead of this link.
                 if (doAd) {
                    xconfig.put(ExtraConfigKey.GUESTINFO_PREFERRED_DC,
                          connectedAdController);
                 } else if (isSysprepDomainJoinEnabled) {
                    // For sysprep domain join, the customization spec name is published, and the
                    // DC, site and machine-password keys get the default error value because the
                    // guest's own customization handles the join.
                    xconfig.put(ExtraConfigKey.GUESTINFO_VM_CUSTOMIZATION_SPEC, provSpec.masterVmSpec.customizationSpecName);
                    xconfig.put(ExtraConfigKey.GUESTINFO_PREFERRED_DC, ExtraConfigKey.getDefaultErrorValue());
                    xconfig.put(ExtraConfigKey.GUESTINFO_PREFERRED_SITE, ExtraConfigKey.getDefaultErrorValue());
                    xconfig.put(ExtraConfigKey.GUESTINFO_MACHINE_PW, ExtraConfigKey.getDefaultErrorValue());
                    xconfig.put(ExtraConfigKey.GUESTINFO_MACHINE_PW_CHKSUM, ExtraConfigKey.getDefaultErrorValue());
                    xconfig.put(ExtraConfigKey.GUESTINFO_FAST_REFRESH_ENABLED, "1");
                 }

                 // folderMoId is read now, not at construction, so a folder created earlier in the
                 // chain is used. The final argument is true only when vGPU is on and the
                 // datastore lacks multiple-host access.
                 return new CreateDesktopAction.CreateDesktopExecuteParam(
                       replicaVm,parentVm != null ? parentVm.getMoid() : null,
                       datastore.getMoid(),
                       folderMoId,
                       selectedHost,
                       computerAcctPassword,
                       xconfig,
                       isVgpuEnabled && !datastore.isMultipleHostAccess());

              }
           },
           // PostAction
           new PostActionExecute() {
              @Override
              public void invoke(Action inheritAction) throws CPException {
                 CreateDesktopAction effectiveAction =
                    (CreateDesktopAction)finalCloneAction.getEffectiveAction(inheritAction);
                 // Every later pre-action that targets the clone reads this moid.
                 forkCloneMoId = effectiveAction.getResultCloneMoId();
              }
           }, null);
      return actionLink;
   }

   private ActionLink constructActionLinkToWaitForClonePowerOff() {
      // The moid and VM name are not known yet, so the constructor gets null for the VM and the
      // pre-action supplies them.
      WaitThenPowerOffCloneAction waitForPowerOff = new WaitThenPowerOffCloneAction(this, this.vcConnection, null, false, 5);
      final ActionLink actionLink =
            new ActionLink(waitForPowerOff,
                  new PreActionExecute(){
                     @Override
                     public ActionInParam invoke() throws CPException {
                        // getVmName returns an empty string if the clone cannot be looked up, so a
                        // failed lookup does not stop this step.
                        return new WaitThenPowerOffCloneAction.ExecuteParam(forkCloneMoId, getVmName());
                     }},
                  null, null );
      return actionLink;
   }

   private ActionLink constructActionLinkToCheckKMSStatus() {
      // Carries no pre-action or post-action; the resource pool moid is its only input.
      CheckKMServerAction checkKMSStatusAction = new CheckKMServerAction(this, this.vcConnection, this.rpMoid);
      final ActionLink actionLink =
            new ActionLink(checkKMSStatusAction,
                  null, null, null);
      return actionLink;
   }

   private ActionLink constructActionLinkToAddvTPM() {
      // The target clone is supplied at execution time through forkCloneMoId.
      AddVtpmDeviceAction addVtpmAction = new AddVtpmDeviceAction(this, this.vcConnection, this.rpMoid);
      final ActionLink actionLink =
            new ActionLink(addVtpmAction,
                  new PreActionExecute() {
                     @Override
                     public ActionInParam invoke() throws CPException {
                        return new AddVtpmDeviceAction.ExecuteParam(forkCloneMoId);
                     }
                  },
                  null, null);
      return actionLink;
   }

   private boolean isVtpmEnabled(VcVersion vcVersion) {
      // Only the "cloneprep.vtpm.enabled" advanced setting decides the result.
      if(Util.isAdvancedConfigEnabled(this.advConfigSpec, "cloneprep.vtpm.enabled")){
         return true;
      }
      return false;
   }

   private ActionLink constructActionLinkToAddvGPU() {
      // The profile ID is read from the advanced config when the link is built. The clone moid is
      // supplied by the pre-action.
      AddVgpuDeviceAction addVgpuAction = new AddVgpuDeviceAction(this, this.vcConnection, null,
            getAdvConfig().get("cloneprep.vgpu.profile.id"));
      final ActionLink actionLink =
            new ActionLink(addVgpuAction, new PreActionExecute() {
               @Override
               public ActionInParam invoke() throws CPException {
                  return new AddVgpuDeviceAction.ExecuteParam(forkCloneMoId);
               }
            }, null, null);
      return actionLink;
   }

   private ActionLink constructActionLinkToAddDynamicDevice() {
      // build adds this only for linked clones, right after the clone is created.
      AddDynamicDirectPathDeviceAction addVgpuAction = new AddDynamicDirectPathDeviceAction(this, this.vcConnection, null);
      final ActionLink actionLink =
            new ActionLink(addVgpuAction, new PreActionExecute() {
               @Override
               public ActionInParam invoke() throws CPException {
                  return new AddDynamicDirectPathDeviceAction.ExecuteParam(forkCloneMoId);
               }
            }, null, null);
      return actionLink;
   }
   /*
    * Adds extra config entries corresponding to pciPassthru0 in the instant clone to persist it post 'fork cloning' operation.
    */
   private ActionLink constructActionLinkForPersistPCIPassThruParams() {
      // Sets two pciPassthru0 options on the clone so that they persist after the fork operation.
      UpdateExtraConfigAction addPciPassthroughParams = new UpdateExtraConfigAction(this, this.vcConnection, rpMoid);
      final ActionLink actionLink = new ActionLink(addPciPassthroughParams,
            new PreActionExecute() {
               @Override
               public ActionInParam invoke() throws CPException {

                  // The clone is resolved when this link executes; build places this link after
                  // the clone exists.
                  CPVirtualMachine vm = vcConnection.getVirtualMachineByMoid(forkCloneMoId);

                  Map<ExtraConfigKey, String> xconfigToAdd = new HashMap<ExtraConfigKey, String>();
                  xconfigToAdd.put(ExtraConfigKey.PCI_PASSTHROUGH0_CFG_ENABLE_LARGE_SYS_MEM,"1");
                  xconfigToAdd.put(ExtraConfigKey.PCI_PASSTHROUGH0_CFG_TLB_INVALIDATE_ENABLED,"0");
                  return new UpdateExtraConfigAction.ExecuteParam(vm, xconfigToAdd, null);
               }
            },
            null, null);
      return actionLink;
   }

   /*
    * Appends an action link that add the 'pciPassthru0' extra config parameters
    */
   private void persistPCIPassthruParams(List<ActionLink> actionLinks) {

      // Runs only when the key is present and Boolean.valueOf accepts its value: "true" in any
      // letter case adds the link, while "yes" or "1" do not.
      if (getAdvConfig() != null && getAdvConfig().containsKey("cloneprep.clone.persist.pciPassThru.params")) {
         String persistPCIPassThruParams = getAdvConfig().get("cloneprep.clone.persist.pciPassThru.params");
         if (Boolean.valueOf(persistPCIPassThruParams)) {
            actionLinks.add(constructActionLinkForPersistPCIPassThruParams());
           }
           }
   }

   private ActionLink constructActionLinkForReconfigNetwork() throws CPException {
      // Returns null when no NIC network mapping exists, so callers must not add the result
      // blindly.
      if (nicNetworkMoIdsMap != null && !nicNetworkMoIdsMap.isEmpty()) {
         final ReconfigNetworkAction reconfigNetworkAction =
            new ReconfigNetworkAction(this, this.vcConnection, nicNetworkMoIdsMap, this.rpMoid);
         ActionLink actionLink =
            new ActionLink(reconfigNetworkAction, new PreActionExecute() {

               @Override
               public ActionInParam invoke() throws CPException {
                  return new ReconfigNetworkAction.ExecuteParam(replicaVm, forkCloneMoId);
               }}, null, null);
         return actionLink;
      }
      return null;
   }

   /**
    * The desired UUID is fixed when the link is built. The child VM is resolved at execution time,
    * and the post-action records the UUID the action actually applied.
    */
   private ActionLink constructActionLinkForSetVmUuid(final String cloneUuid) {
      final SetVmUuidAction setVmUuidAction =
         new SetVmUuidAction(this, this.vcConnection, cloneUuid, this.rpMoid);
      final ActionLink actionLink =
         new ActionLink(setVmUuidAction, new PreActionExecute() {

            @Override
            public ActionInParam invoke() throws CPException {
               CPVirtualMachine childVm =
                  vcConnection.getVirtualMachineByMoid(forkCloneMoId);
               // Fails the step with the moid in the message rather than passing a null VM on.
               if (childVm == null) {
                  throw new CPException("Failed to retrieve vmFork child VM with moid: " + forkCloneMoId);
               }

               return new SetVmUuidAction.ExecuteParam(childVm);
            }
         }, new PostActionExecute() {
            @Override
            public void invoke(Action inheritAction) throws CPException {
               SetVmUuidAction effectiveAction =
                  (SetVmUuidAction)setVmUuidAction.getEffectiveAction(inheritAction);
               resultingCloneUuid = effectiveAction.getResultingUuid();
            }
         }, null);
      return actionLink;
   }

   /**
    * Returns an empty string, never null, when the clone is missing or the lookup throws. The
    * failure is only logged at debug level.
    */
   private String getVmName() {
      try {
         CPVirtualMachine vm = this.vcConnection.getVirtualMachineByMoid(forkCloneMoId);
         if (vm == null) {
            return "";
         }
         return vm.getName();
      } catch (Exception e) {
         logger.debug("Cannot read VM name by forkCloneMoId: {}", forkCloneMoId);
      }
      return "";
   }

   private ActionLink constructActionLinkToWaitForCloneCustomization() {
      WaitForCloneCustomizationAction waitForCustomizationAction =
            new WaitForCloneCustomizationAction(this, this.vcConnection, this.rpMoid);
      ActionLink actionLink =
            new ActionLink(waitForCustomizationAction, new PreActionExecute(){
               @Override
               public ActionInParam invoke() throws CPException {
                  // Sysprep clones are waited on until the customization state reaches
                  // snapshotting; all others wait for success.
                  return new WaitForCloneCustomizationAction.ExecuteParam(
                        forkCloneMoId, getVmName(), isSysprep ? GUEST_CUSTOMIZATION_STATE.snapshotting : GUEST_CUSTOMIZATION_STATE.success);
               }
            }, null, null);
      return actionLink;
   }

   /**
    * useVgpu is passed by the callers as isVgpuEnabled. The last parameter is true when the
    * datastore lacks multiple-host access.
    */
   private ActionLink contructActionLinkForPowerOnClone(final String cloneName, final boolean useVgpu) {
      PowerOnVmAction powerOnAction = new PowerOnVmAction(this, this.vcConnection, cloneName, false, this.rpMoid);
      final ActionLink actionLink =
            new ActionLink(powerOnAction, new PreActionExecute() {
               @Override
               public ActionInParam invoke() throws CPException {
                  return new PowerOnVmAction.ExecuteParam(
                        forkCloneMoId, useVgpu, fullLinks, filter, !datastore.isMultipleHostAccess());
               }
            }, null, null);
      return actionLink;
   }

   private ActionLink constructActionLinkForSnapshotCreation() throws CPException {
      // Takes a snapshot of the new clone under the fixed name and description "base-snapshot".
      // build adds it only for non-sysprep linked clones.
      CreateSnapshotAction createSnapshotAction = new CreateSnapshotAction(this, this.vcConnection, "base-snapshot", "base-snapshot", this.rpMoid);
      final ActionLink actionLink =
            new ActionLink(createSnapshotAction, new PreActionExecute() {
               @Override
               public ActionInParam invoke() throws CPException {
                  return new CreateSnapshotAction.ExecuteParam(forkCloneMoId);
               }
            }, null, null);
      return actionLink;
   }

   private ActionLink constructActionLinkForSetMachinePassword() throws CPException {
      // The machine-password extra config is computed when the link is built, from the password,
      // the computer name and cloneUuid. Only the target VM is resolved later.
      Map<ExtraConfigKey, String> xconfig = new HashMap<ExtraConfigKey, String>();
      Util.constructMachinePassword(this.computerAcctPassword, this.computerName, this.cloneUuid, xconfig);
      UpdateExtraConfigAction configMachinePassword =
            new UpdateExtraConfigAction(this, this.vcConnection, this.rpMoid);
      final ActionLink actionLink =
            new ActionLink(configMachinePassword, new PreActionExecute() {
               @Override
               public ActionInParam invoke() throws CPException {
                  // If the lookup returns null, a null VM is passed on; this pre-action does not
                  // check it.
                  CPVirtualMachine cloneVm = vcConnection.getVirtualMachineByMoid(forkCloneMoId);
                  return new UpdateExtraConfigAction.ExecuteParam(cloneVm, xconfig, null);
               }
            }, null, null);
      return actionLink;
   }

   private static InterTaskLock getCreateSingleCloneLock(String cloneUUID) throws CPException {
      // A WRITE lock on the clone UUID. contendsOn reports contention with locks held by create,
      // delete, power-op, resync and finalize single-clone tasks.
      InterTaskLock cloneLock = new InterTaskLock(cloneUUID, InterTaskLock.LOCK_TYPE.WRITE, CreateSingleCloneTask.class) {
         @Override
         protected boolean contendsOn(InterTaskLock otherLock) {
            return
                  otherLock.taskClz == CreateSingleCloneTask.class ||
                  otherLock.taskClz == DeleteSingleCloneTask.class ||
                  otherLock.taskClz == SingleClonePowerOpTask.class ||
                  otherLock.taskClz == ResyncSingleCloneTask.class ||
                  otherLock.taskClz == FinalizeSingleCloneTask.class;
         }
      };
      return cloneLock;
   }

   private ActionLink constructActionLinkForAddPersistentDisks() {
      List<ProvisioningDiskSpec> addDiskSpecs = new ArrayList<ProvisioningDiskSpec>();
      // The spec's disk usage is set to Primary on the shared spec object itself before the spec
      // is passed to the action.
      if(isPersistentDiskPresent) {
         this.diskActionSpec.provisioningDiskSpec.diskUsage = DiskInfo.DiskUsage.Primary;
         addDiskSpecs.add(this.diskActionSpec.provisioningDiskSpec);
      }
      // Returns null when no persistent disk is present. build only calls this when one is
      // present.
      if (addDiskSpecs.isEmpty()) {
         return null;
      }
      final AddPersistentDiskAction addPersistentDiskAction = new AddPersistentDiskAction(this, this.vcConnection, addDiskSpecs,false,this.rpMoid);
      final ActionLink actionLink =
              new ActionLink(addPersistentDiskAction, new PreActionExecute() {
                 @Override
                 public ActionInParam invoke() throws CPException {
                    // Caches the clone in clonedVm, which the later agent-integration link reads
                    // and updates.
                    clonedVm = vcConnection.getVirtualMachineByMoid(forkCloneMoId);
                    if (clonedVm == null) {
                       throw new CPException("Failed to retrieve Instant Clone VM with moid: " + forkCloneMoId);
                    }
                    // The guest OS type is taken from the replica snapshot with id "1". The
                    // pre-action fails if that snapshot is missing.
                    String replicaVmSnapshotMoId = replicaVm.findSnapshotById("1").getMoid();
                    GuestInfo.GuestOsType osType = GuestInfo.getOsTypeFromShapshot(
                          vcConnection, replicaVmSnapshotMoId);
                    return new AddPersistentDiskAction.ExecuteParam(clonedVm, osType);
                 }
              }, new PostActionExecute() {
                 @Override
                 public void invoke(Action inheritAction) throws CPException {
                    persistentDisksMetadata = addPersistentDiskAction.getPersistentDisksMetadata();
                 }
              }, null);
      return actionLink;
   }

   private ActionLink constructActionLinkForRecreateDisk() {
      // Recreates the existing disk from the provisioning disk spec on the clone, instead of
      // adding a new one.
      final RecreateDiskAction recreateDiskAction = new RecreateDiskAction(this,this.vcConnection, this.diskActionSpec.provisioningDiskSpec,false,this.rpMoid);
      final ActionLink actionLink =
              new ActionLink(recreateDiskAction, new PreActionExecute() {
                 @Override
                 public ActionInParam invoke() throws CPException {
                    clonedVm = vcConnection.getVirtualMachineByMoid(forkCloneMoId);
                    if (clonedVm == null) {
                       throw new CPException("Failed to retrieve Instant Clone VM with moid: " + forkCloneMoId);
                    }
                    String replicaVmSnapshotMoId = replicaVm.findSnapshotById("1").getMoid();
                    GuestInfo.GuestOsType osType = GuestInfo.getOsTypeFromShapshot(
                          vcConnection, replicaVmSnapshotMoId);
                    // recreateDiskDestinationPath must already be set by the move-disk pre-action,
                    // so the move link has to run first.
                    return new RecreateDiskAction.ExecuteParam(clonedVm,recreateDiskDestinationPath,osType);
                 }
              }, new PostActionExecute() {
                 @Override
                 public void invoke(Action inheritAction) throws CPException {
                    persistentDisksMetadata = recreateDiskAction.getPersistentDisksMetadata();
                 }
              }, null);
      return actionLink;
   }

   private ActionLink constructActionLinkForMoveDiskDuringRecreate() {
      final ProvisioningDiskSpec diskToAttach = this.diskActionSpec.provisioningDiskSpec;
      final ExistingDiskInfo diskInfo = diskToAttach.attachableDiskInfo.existingDiskInfo;
      // Moves the existing disk from its current path. The destination is computed at execution
      // time, once the clone's name and datastore are known.
      MoveDiskAction moveDiskAction = new MoveDiskAction(this,this.vcConnection, this.rpMoid, null,diskInfo.diskPath,null);
      final ActionLink actionLink =
            new ActionLink(moveDiskAction, new PreActionExecute() {
               @Override
               public ActionInParam invoke() throws CPException {
                     StringBuilder newDiskPath = new StringBuilder();
                     // For example, datastore "ds1", clone "vm-01" and disk "data.vmdk" give
                     // "[ds1] vm-01/data.vmdk".
                     recreateDiskDestinationPath = newDiskPath.append("[").append(datastore.getName()).append("]").append(" ")
                            .append(cloneName).append("/").append(diskInfo.diskName).toString();
                  return new MoveDiskAction.ExecuteParam(forkCloneMoId,recreateDiskDestinationPath);
               }
            }, null, null);
      return actionLink;
   }

   /**
    * For instant clones that need a device change or a reboot, the clone is waited on until it
    * powers off, the devices are added, and the clone is powered on again. Without a power-off
    * first, the devices could not be added.
    */
   private void handleGuestRebootForIC(List<ActionLink> actionLinks) throws CPException {

      // The power-off wait and the final power-on use the same three-flag condition, so every
      // clone powered off here is powered back on.
      if (this.isVgpuEnabled || this.isHotplugFlipped || this.isVtpmEnabled ) {
         actionLinks.add(constructActionLinkToWaitForClonePowerOff());
      }

      if (this.isVgpuEnabled) {
         actionLinks.add(constructActionLinkToAddvGPU());
         persistPCIPassthruParams(actionLinks);
      }

      // The KMS check is skipped when the connection supports SKIP_KMSERVER_VERIFICATION. The vTPM
      // device is added either way.
      if (this.isVtpmEnabled ) {
         if (!Feature.SKIP_KMSERVER_VERIFICATION.isSupported(this.vcConnection.getFeatureSet())) {
            actionLinks.add(constructActionLinkToCheckKMSStatus());
         }
         actionLinks.add(constructActionLinkToAddvTPM());
      }

      if (this.isVgpuEnabled || this.isHotplugFlipped || this.isVtpmEnabled ) {
         actionLinks.add(contructActionLinkForPowerOnClone(this.cloneName, this.isVgpuEnabled));
      }
   }

   private ActionLink constructActionLinkForCustomizingVm(final String specName) {
      // The customization spec name comes from the master VM spec; used only for sysprep linked
      // clones with domain join.
      final CustomizeVmAction customizeVmAction = new CustomizeVmAction(this, this.vcConnection, this.rpMoid, specName, this.cloneName, this.adSpec);
      final ActionLink actionLink =
            new ActionLink(customizeVmAction,
                           new PreActionExecute() {
                              @Override
                              public ActionInParam invoke() throws CPException {
                                 return new CustomizeVmAction.ExecuteParam(forkCloneMoId);
                              }
                           }, null, null);
      return actionLink;
   }

   private ActionLink constructActionLinkForAgentIntegrationUpdate() throws CPException {
      // Writes the disk metadata into the clone's guest info, then mirrors it on the cached VM
      // object. It depends on clonedVm and persistentDisksMetadata from the preceding disk link.
      UpdateExtraConfigAction updateReplicaExtraConfigAction = new UpdateExtraConfigAction(this, this.vcConnection, this.rpMoid);
      final ActionLink actionLink =
            new ActionLink(updateReplicaExtraConfigAction, new PreActionExecute() {
               @Override
               public ActionInParam invoke() throws CPException {
                  Map<ExtraConfigKey, String> xconfigToAdd = new HashMap<ExtraConfigKey, String>();
                  xconfigToAdd.put(ExtraConfigKey.GUESTINFO_CLONE_PERSISTENT_DISKS, persistentDisksMetadata);
                  // clonedVm is the instance cached by the add-disk or recreate-disk pre-action,
                  // not a fresh lookup.
                  return new UpdateExtraConfigAction.ExecuteParam(clonedVm, xconfigToAdd, null);
               }
            }, new PostActionExecute() {
               @Override
               public void invoke(Action inheritAction) throws CPException {
                  // Keeps the cached VM in step with what was just written to the clone's extra
                  // config.
                  clonedVm.setPersistentDisksMetadata(persistentDisksMetadata);
               }
            }, null);
      return actionLink;
   }


   @Override
   public List<ActionLink> build(VcVersion version) throws CPException {
      // Validates support for the version before any link is created.
      version.validateVersionSupport();

      List<ActionLink> actionLinks = new ArrayList<ActionLink>();

      logger.info("Creating a new Instant Clone {} VM named {} with {} customization", this.isLinuxVm ? "Linux" : "Windows", this.cloneName, this.isSysprep ? "SysPrep" : "ClonePrep");

      // add ad action links first
      if (doAd) {
         if (this.reuseAdAcct) {
            actionLinks.add(constructActionLinkForResetAdAcct(this.adSpec));
         } else {
            actionLinks.add(constructActionLinkForAddAdAcct(this.adSpec));
         }
      }

      // The folder is looked up by name under the resource pool while building. If found, its moid
      // is used directly; otherwise a create-folder link is added ahead of clone creation.
      if (this.folderName != null) {
         CPFolder folder =
               this.vcConnection.getFolderForRPByName(this.folderName, this.rpMoid);
         if (folder == null) {
            actionLinks.add(constructActionLinkForCreateFolder());
         } else {
            this.folderMoId = folder.getMoid();
         }
      }

      // Every link after this one targets the clone through forkCloneMoId, which this link's
      // post-action sets.
      actionLinks.add(constructActionLinkForCreateDesktop(version));

      // Linked-clone device and customization steps run while the clone is still off. The power-on
      // for linked clones comes later and only when activation is requested.
      if (this.isLC) {
         actionLinks.add(constructActionLinkToAddDynamicDevice());
         if (isVgpuEnabled) {
            actionLinks.add(constructActionLinkToAddvGPU());
            persistPCIPassthruParams(actionLinks);
         }

         // The KMS check precedes vTPM only when the connection lacks SKIP_KMSERVER_VERIFICATION;
         // either way vTPM is added when enabled.
         if (!Feature.SKIP_KMSERVER_VERIFICATION.isSupported(this.vcConnection.getFeatureSet())){
            if (this.isVtpmEnabled) {
               actionLinks.add(constructActionLinkToCheckKMSStatus());
               actionLinks.add(constructActionLinkToAddvTPM());
            }
         } else if (this.isVtpmEnabled) {
            actionLinks.add(constructActionLinkToAddvTPM());
         }

         // Sysprep with domain join uses guest customization. Sysprep without it only sets the
         // machine password. Non-sysprep clones get a base snapshot and then the password.
         if (this.isSysprep) {
            if (this.isSysprepDomainJoinEnabled) {
               actionLinks.add(constructActionLinkForCustomizingVm(this.provSpec.masterVmSpec.customizationSpecName));
            } else {
               actionLinks.add(constructActionLinkForSetMachinePassword());
            }
         } else {
            actionLinks.add(constructActionLinkForSnapshotCreation());
            actionLinks.add(constructActionLinkForSetMachinePassword());
         }
      }

      // Move must precede recreate because the recreate pre-action reads the path the move
      // computed. The metadata update must follow both, since it needs their output.
      if(isPersistentDiskPresent) {
         if(isRecreateDiskPresent) {
            actionLinks.add(constructActionLinkForMoveDiskDuringRecreate());
            actionLinks.add(constructActionLinkForRecreateDisk());
         }else {
            // adds persistent disk action
            actionLinks.add(constructActionLinkForAddPersistentDisks());
         }
         actionLinks.add(constructActionLinkForAgentIntegrationUpdate());
      }

      // Instant clones are powered on inside handleGuestRebootForIC instead, and only when a
      // device or reboot change requires it.
      if (this.activate && this.isLC) {
         actionLinks.add(contructActionLinkForPowerOnClone(this.cloneName, this.isVgpuEnabled));
      }

      if (!this.isLC) {
         handleGuestRebootForIC(actionLinks);
      }

      // Added last, so the wait starts after any power-on in the chain.
      if (this.waitCustomization) {
         actionLinks.add(constructActionLinkToWaitForCloneCustomization());
      }

      return actionLinks;
   }

   /**
    * Returns the map merged in the constructor. It may be null if the merge produced no map, which
    * persistPCIPassthruParams checks for.
    */
   public Map<String, String> getAdvConfig() {
      return this.advConfigSpec.configMap;
   }
}
