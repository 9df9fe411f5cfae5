/*
 * Assembles and describes the ordered chain of actions that creates one clone VM. The chain runs
 * an optional AD account create or reset, an optional folder creation and the clone itself, then
 * device, snapshot, machine-password, persistent-disk, power and customization-wait steps picked
 * from the provisioning spec. The constructor copies settings from the provisioning and per-clone
 * specs into fields, derives feature flags, calls build to produce the links, sets a per-clone
 * write lock and sizes the task state from the actions' shares. Pre- and post-execute callbacks
 * pass results between steps through shared fields, chiefly forkCloneMoId, which the clone step's
 * post callback sets and most later steps read. Parent, replica, host, datastore, links and filter
 * are supplied by setters after construction and read only when the callbacks run.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.action.AdAction;
import com.solbevo.daas.cloneprep.action.AddDynamicDirectPathDeviceAction;
import com.solbevo.daas.cloneprep.action.AddPersistentDiskAction;
import com.solbevo.daas.cloneprep.action.AddToAdDomainAction;
import com.solbevo.daas.cloneprep.action.AddVgpuDeviceAction;
import com.solbevo.daas.cloneprep.action.AddVtpmDeviceAction;
import com.solbevo.daas.cloneprep.action.CheckKMServerAction;
import com.solbevo.daas.cloneprep.action.CreateDesktopAction;
import com.solbevo.daas.cloneprep.action.CreateFolderAction;
import com.solbevo.daas.cloneprep.action.CreateForkCloneAction60;
import com.solbevo.daas.cloneprep.action.CreateForkCloneAction65;
import com.solbevo.daas.cloneprep.action.CreateInstantCloneAction;
import com.solbevo.daas.cloneprep.action.CreateLinkedCloneAction;
import com.solbevo.daas.cloneprep.action.CreateSnapshotAction;
import com.solbevo.daas.cloneprep.action.CustomizeVmAction;
import com.solbevo.daas.cloneprep.action.MoveDiskAction;
import com.solbevo.daas.cloneprep.action.PowerOnVmAction;
import com.solbevo.daas.cloneprep.action.RecreateDiskAction;
import com.solbevo.daas.cloneprep.action.ResetAdDomainAction;
import com.solbevo.daas.cloneprep.action.UpdateExtraConfigAction;
import com.solbevo.daas.cloneprep.action.WaitForCloneCustomizationAction;
import com.solbevo.daas.cloneprep.action.WaitThenPowerOffCloneAction;
import com.solbevo.daas.cloneprep.ad.AdOperation;
import com.solbevo.daas.cloneprep.cache.CPDatastore;
import com.solbevo.daas.cloneprep.cache.CPFolder;
import com.solbevo.daas.cloneprep.cache.CPHost;
import com.solbevo.daas.cloneprep.cache.CPVirtualMachine;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.ClonePrepContext;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.callbacks.PostActionExecute;
import com.solbevo.daas.cloneprep.common.callbacks.PreActionExecute;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.SysprepUtil;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.common.util.VGpuUtil;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.internalvm.InternalVmLookupUtil;
import com.solbevo.daas.cloneprep.internalvm.InternalVmType;
import com.solbevo.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.AdConfig;
import com.solbevo.daas.cloneprep.service.AdvancedConfigurationSpec;
import com.solbevo.daas.cloneprep.service.CloneProvisioningSpec;
import com.solbevo.daas.cloneprep.service.DiskInfo;
import com.solbevo.daas.cloneprep.service.Feature;
import com.solbevo.daas.cloneprep.service.PersistentDiskActionSpec;
import com.solbevo.daas.cloneprep.service.ProvisioningDiskSpec;
import com.solbevo.daas.cloneprep.service.SingleCloneCreationSpec;
import com.solbevo.daas.cloneprep.vcsubsystem.GuestInfo;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConstants;
import com.solbevo.daas.cloneprep.vcsubsystem.VirtualDisk;
import com.solbevo.daas.vimclient.VcVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Task for one clone that is also its own ActionListGenerator: the constructor feeds build's list
 * into addActionLinks, so every step is fixed at construction time and only the callback
 * parameters are computed late.
 */
public class CreateSingleCloneTask extends SingleCloneTask implements ActionListGenerator {
    private static final CPLogger logger = new CPLogger(CreateSingleCloneTask.class);

    /**
     * Used for lookups during build (folder by name, feature set) and handed to the VM-side
     * actions, whose callbacks also resolve the clone through it at run time.
     */
    private IVcConnection vcConnection;
    private CPVirtualMachine replicaVm;
    private CPVirtualMachine parentVm;
    private CPDatastore datastore;

    /**
     * Starts as the provisioning spec's folder MoId. Build overwrites it when a folder with
     * folderName already exists, and the create-folder post callback overwrites it otherwise. The
     * clone action's constructor gets the build-time value, while its pre-execute parameter reads
     * the value current at run time.
     */
    private String folderMoId;
    private final String folderName;
    private String cloneName;
    private String computerName;
    /**
     * Generated for in-band AD, taken from the per-clone spec for out-of-band AD, and left null
     * for sysprep domain join. It is passed to the AD actions, the clone parameters and the
     * machine-password extra config.
     */
    private String computerAcctPassword;
    private boolean persistentClone;
    /**
     * MoId of the created clone, set only by the clone action's post callback. Any later
     * pre-execute callback that reads it depends on running after that step.
     */
    private String forkCloneMoId;
    private CPHost selectedHost;
    private String rpMoid;
    private AdvancedConfigurationSpec advConfigSpec;
    private final boolean reuseAdAcct;
    private final boolean activate;
    private final AdConfig.AdConnectionSpec adSpec;
    private final boolean doAd;
    /**
     * Per-NIC network MoIds derived from the spec's network specs and passed to the linked,
     * instant and 6.5 fork clone constructors.
     */
    private Map<String, Set<String>> nicNetworkMoIdsMap;
    private boolean waitCustomization;
    private final CloneProvisioningSpec provSpec;
    private PersistentDiskActionSpec diskActionSpec;
    /**
     * Set by the move-disk pre-execute callback and read by the recreate-disk pre-execute
     * callback, so the move link must come before the recreate link, as build orders them.
     */
    private String recreateDiskDestinationPath;
    private List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> fullLinks;
    private InternalVmViewGenerator.LinkFilter filter;
    private boolean isVtpmEnabled;
    private boolean isVgpuEnabled;
    private boolean isHotplugFlipped;
    private final boolean isLC;
    private final boolean isLinuxVm;
    private final boolean isSysprep;
    private final boolean isSysprepDomainJoinEnabled; // Sub-type of syspep
    private boolean isPersistentDiskPresent;
    private boolean isRecreateDiskPresent;
    /**
     * Domain controller reported by whichever AD action ran. The clone pre-execute writes it as
     * the preferred DC, which relies on the AD link being first in the list.
     */
    private String connectedAdController;
    /**
     * Metadata returned by the add or recreate disk action and copied onto clonedVm in that
     * action's post callback.
     */
    private String persistentDisksMetadata;
    /**
     * Clone VM fetched in the disk actions' pre-execute callbacks and reused by their post
     * callbacks to store disk metadata.
     */
    private CPVirtualMachine clonedVm;

    /**
     * The order inside matters: flags and fields must all be set before build runs, because build
     * and the link constructors read them, and the task state is sized only after the actions have
     * been added.
     */
    public CreateSingleCloneTask(Request request, IVcConnection vcConnection, boolean isLC,
            CloneProvisioningSpec provSpec, SingleCloneCreationSpec singleCloneSpec) throws CPException {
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
        reuseAdAcct = this.provSpec.reuseAdAccount;
        activate = this.provSpec.activate;
        adSpec = this.provSpec.adConnSpec;
        waitCustomization = this.provSpec.waitForCustomization;
        folderMoId = this.provSpec.folderMoid;
        folderName = this.provSpec.folderName;
        persistentClone = this.provSpec.persistentClone;
        rpMoid = this.provSpec.computeSpec.resourcePoolMoId;

        cloneName = singleCloneSpec.cloneName;
        computerName = singleCloneSpec.guestComputerName;
        this.isLC = isLC;

        diskActionSpec = this.provSpec.diskActionSpec;

        advConfigSpec = new AdvancedConfigurationSpec();
        // Either source map may be absent and is passed as null. The merged result is what
        // getAdvConfig returns and what every later flag check reads, so this must precede the
        // Linux, vGPU, hotplug and vTPM checks.
        advConfigSpec.configMap = Util.mergeMaps(provSpec.advancedConfig == null ? null : provSpec.advancedConfig.configMap,
                singleCloneSpec.advConfig == null ? null : singleCloneSpec.advConfig.configMap);

        nicNetworkMoIdsMap = Util.getNicNetworkMoIdsMap(provSpec.networkSpecs);

        // Sysprep is decided from the master VM spec and domain join from the guest customization
        // spec. Domain join is treated as a sub-type, and build only acts on it inside the sysprep
        // branch.
        isSysprep = SysprepUtil.isSysprepCustomization(provSpec.masterVmSpec);
        isSysprepDomainJoinEnabled = SysprepUtil.isSysprepDomainJoinEnabled(provSpec.guestCustSpec);
        // Domain join later needs the spec name both for the customize-VM action and for the
        // clone's extra config, so it is demanded up front.
        if (isSysprepDomainJoinEnabled) {
            Assert.notNull(provSpec.masterVmSpec.customizationSpecName,
                    "VM Customization spec must be specified for sysprep customization");
        }

        isLinuxVm = Util.isLinuxVm(advConfigSpec);
        // Three exclusive cases follow. With in-band AD and no domain join, doAd is true and a
        // password is generated. With out-of-band AD and no domain join, the supplied machine
        // password is used. With domain join, neither applies and the password stays null.
        doAd = !ClonePrepContext.get().isOutOfBandAdOperation() && !isSysprepDomainJoinEnabled;
        if (doAd) {
            Assert.notNull(adSpec, "AdConnectionSpec must be present as ad operation is not out of band");
            logger.info("Create Instant Clone VM {} for in band AD Operation", cloneName);
            computerAcctPassword = AdOperation.generateComputerAccountDomainPassword(isLinuxVm);
        } else if (!isSysprepDomainJoinEnabled) {
            Assert.notNull(singleCloneSpec.machinePassword, "Machine password must be supplied for out of band AD");
            logger.info("Create Instant Clone VM {} for out of band AD operation", cloneName);
            computerAcctPassword = singleCloneSpec.machinePassword;
        } else {
            logger.info("Create Instant Clone VM {} for SysPrep AD Domain Join", cloneName);
        }

        isVgpuEnabled = Util.isAdvancedConfigEnabled(advConfigSpec, "cloneprep.vgpu.enabled");
        // Reads the merged advanced config through getAdvConfig, so it depends on the merge above
        // having run.
        isHotplugFlipped = Util.isHotplugFlipped(getAdvConfig());
        VcVersion version = vcConnection.getVcVersion();
        // The result comes from the advanced-config key alone; the version value is passed but not
        // consulted.
        isVtpmEnabled = isVtpmEnabled(version);

        // A persistent disk is present whenever the action spec carries a provisioning disk spec.
        // It becomes a recreate when that spec's attachable disk info names an existing disk,
        // which requires attachableDiskInfo to be non-null here.
        if (diskActionSpec != null && diskActionSpec.provisioningDiskSpec != null) {
            isPersistentDiskPresent = true;
            if (diskActionSpec.provisioningDiskSpec.attachableDiskInfo.existingDiskInfo != null) {
                isRecreateDiskPresent = true;
            }
        }

        // The same version drives validation in build and the choice of clone action class.
        addActionLinks(build(version));

        // set inter-task lock
        setInterTaskLock(getCreateSingleCloneLock(singleCloneSpec.cloneUUID));

        // The task id is a fresh random UUID, unrelated to the clone UUID. Total shares are summed
        // from the actions just added, so this must follow addActionLinks.
        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), getClass().getSimpleName());
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        super.setTaskState(taskDo);
    }

    /**
     * Optional for the clone step, whose parameter passes null when no parent is set. The instant
     * clone vGPU flag calculation, however, reads the parent's vGPU profile id.
     */
    public void setParentVm(CPVirtualMachine vm) {
        Assert.notNull(vm, "Parent Vm is null");

        parentVm = vm;
    }

    /**
     * Passed unchanged into the clone action's execute parameter at run time.
     */
    public void setSelectedHost(CPHost host) {
        Assert.notNull(host, "Selected host is null");
        selectedHost = host;
    }

    /**
     * Read at run time for its agent customization flags, passed to the clone action, and searched
     * for snapshot "1" to learn the guest OS type for disk actions.
     */
    public void setReplicaVm(CPVirtualMachine vm) {
        Assert.notNull(vm, "Replica Vm is null");
        replicaVm = vm;
    }

    /**
     * Read at run time for its MoId, its name in the moved disk path, and its multiple-host-access
     * flag for the clone and power-on parameters.
     */
    public void setCloneDatastore(CPDatastore ds) {
        Assert.notNull(ds, "Clone Datastore is null");
        datastore = ds;
    }

    /**
     * Stored without a null check and forwarded, with filter, only to the power-on parameter.
     */
    public void setFullLinks(List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> fullLinks) {
        this.fullLinks = fullLinks;
    }

    public void setFilter(InternalVmViewGenerator.LinkFilter filter) {
        this.filter = filter;
    }

    /**
     * Returns null whenever vGPU is off; otherwise the raw profile id string from the merged
     * advanced config, which itself may be absent.
     */
    private String getVgpuProfileId() {
        if (!isVgpuEnabled) {
            return null;
        }
        return (String) getAdvConfig().get("cloneprep.vgpu.profile.id");
    }

    /**
     * Builds the guest agent customization bitmask by OR-ing the replica's own flags with bits
     * chosen by clone kind. For instant clones, vGPU bits come from VGpuUtil, and bit 1 is added
     * for hotplug flip or vTPM. For linked clones, sysprep adds 0x80, plus 0x800 with domain join.
     * Both kinds add 0x2000 for a persistent disk. Example: a linked sysprep domain-join clone
     * with no disk and replica flags 0 gives 0x880, that is 2176.
     */
    private int getAgentCustomizationFlagValues(boolean isLC) {
        int agentCustomizationFlagValue = 0;

        // Fetch flags from Replica
        try {
            // A failed read is logged and contributes no bits, so the clone still proceeds with
            // only the locally derived flags.
            agentCustomizationFlagValue |= replicaVm.getAgentCustomizationFlags();
        } catch (CPException e) {
            logger.warn("Failed to get agent customization flags from replica {}", replicaVm.getMoid(), e);
        }

        // Set appropriate flags for Instant Clone
        if (!isLC) {
            if (isVgpuEnabled) {
                String vGpuProfileId = getVgpuProfileId();
                agentCustomizationFlagValue |= VGpuUtil.calculateAgentCustomizationFlags(vGpuProfileId,
                        parentVm.getmMasterVmVgpuProfileId(), cloneName);
            }
            // Example: an instant clone with only hotplug flipped, a persistent disk and replica
            // flags 0 yields 1 | 0x2000 = 8193.
            if (isHotplugFlipped || isVtpmEnabled) {
                agentCustomizationFlagValue |= 1;
            }
        } else if (isSysprep) {
            agentCustomizationFlagValue |= 0x80;
            if (isSysprepDomainJoinEnabled) {
                agentCustomizationFlagValue |= 0x800;
            }
        }

        if (isPersistentDiskPresent) {
            agentCustomizationFlagValue |= 0x2000;
        }
        return agentCustomizationFlagValue;
    }

    /**
     * The container path is required here. The post callback copies the controller the action
     * connected to, so the clone step can publish it as the preferred DC.
     */
    private ActionLink constructActionLinkForAddAdAcct(final AdConfig.AdConnectionSpec adConnSpec) {
        Assert.notNull(adConnSpec, "Ad spec is null");
        Assert.notNull(adConnSpec.containerPath, "Ad spec contains null container path");

        final AddToAdDomainAction addAdAcctAction = new AddToAdDomainAction(this, adConnSpec, adConnSpec.containerPath,
                computerName, computerAcctPassword, "Account created for Horizon Instant Clone.");
        PostActionExecute cachePreferredAD = new PostActionExecute() {
            @Override
            public void invoke(Action inheritAction) throws CPException {
                connectedAdController = addAdAcctAction.getConnectedAdController();
            }
        };
        ActionLink actionLink = new ActionLink(addAdAcctAction, null, cachePreferredAD, null);
        return actionLink;
    }

    /**
     * The reset path passes the Linux flag as its execute parameter and, like the add path,
     * records the connected controller after running.
     */
    private ActionLink constructActionLinkForResetAdAcct(final AdConfig.AdConnectionSpec adConnSpec) {
        Assert.notNull(adConnSpec, "Ad spec is null");
        final ResetAdDomainAction resetAdAcctAction = new ResetAdDomainAction(this, adSpec, adSpec.containerPath, computerName,
                computerAcctPassword);
        PostActionExecute cachePreferredAD = new PostActionExecute() {
            @Override
            public void invoke(Action inheritAction) throws CPException {
                connectedAdController = resetAdAcctAction.getConnectedAdController();
            }
        };
        ActionLink actionLink = new ActionLink(resetAdAcctAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
                return new AdAction.ExecuteParam(isLinuxVm);
            }
        }, cachePreferredAD, null);
        return actionLink;
    }

    /**
     * The post callback reads the new folder's MoId through getEffectiveAction(inheritAction)
     * rather than the local action, then stores it so the clone step's run-time parameter targets
     * that folder.
     */
    private ActionLink constructActionLinkForCreateFolder() throws CPException {
        if (folderMoId == null && folderName == null) {
            throw new CPException("Must have folder Moid or folder Name");
        }

        final CreateFolderAction createFolderAction = new CreateFolderAction(this, vcConnection, folderName, folderMoId, rpMoid);

        ActionLink actionLink = new ActionLink(createFolderAction, null, new PostActionExecute() {
            @Override
            public void invoke(Action inheritAction) throws CPException {
                CreateFolderAction effectiveAction = (CreateFolderAction) createFolderAction.getEffectiveAction(inheritAction);
                folderMoId = effectiveAction.getResultFolderMoId();
            }
        }, null);
        return actionLink;
    }

    /**
     * Linked clones always use the linked clone action with the OS delta disk format and disk
     * profile from the clone disk specs. Otherwise the version's max compat level picks the
     * action: VC70 and VC66 use instant clone, VC65 uses the 6.5 fork clone with NIC networks, and
     * any other level uses the 6.0 fork clone.
     */
    private ActionLink constructActionLinkForCreateDesktop(VcVersion version) throws CPException {
        CreateDesktopAction createDesktopAction;

        if (isLC) {
            VirtualDisk.DeltaDiskFormat diskFormat = Util.getOsDeltaDiskFormat(provSpec.cloneDiskSpecs);
            createDesktopAction = new CreateLinkedCloneAction(this, vcConnection, getCloneUUID(), cloneName,
                    computerName, folderMoId, nicNetworkMoIdsMap, null, null, false, rpMoid, null, diskFormat,
                    provSpec.cloneProfileId, getDesktopDiskProfileId(provSpec.cloneDiskSpecs));
        } else {
            // Fork clone child type follows persistentClone. For example, a VC65 level with
            // persistentClone true creates a PERSISTENT child through the 6.5 fork action.
            switch (version.getMaxCompatVersion()) {
            case VC70:
            case VC66:
                createDesktopAction = new CreateInstantCloneAction(this, vcConnection, getCloneUUID(), cloneName,
                        computerName, folderMoId, nicNetworkMoIdsMap, null, null, false, rpMoid, null);
                break;
            case VC65:
                createDesktopAction = new CreateForkCloneAction65(this, vcConnection, getCloneUUID(), cloneName,
                        computerName, folderMoId,
                        persistentClone ? VcConstants.VMForkChildType.PERSISTENT : VcConstants.VMForkChildType.NONPERSISTENT,
                        false, rpMoid, nicNetworkMoIdsMap);
                break;
            default:
                createDesktopAction = new CreateForkCloneAction60(this, vcConnection, getCloneUUID(), cloneName,
                        computerName, folderMoId,
                        persistentClone ? VcConstants.VMForkChildType.PERSISTENT : VcConstants.VMForkChildType.NONPERSISTENT,
                        false, rpMoid);
                break;
            }
        }

        ActionLink actionLink = new ActionLink(createDesktopAction, new PreActionExecute() {

            @Override
            public ActionInParam invoke() throws CPException {
                // Extra config is built at run time, because the replica, parent, AD controller
                // and flags it needs are only known once earlier steps and setters have run.
                Map<VcConstants.ExtraConfigKey, String> xconfig = Util.toExtraConfigs(getAdvConfig());

                // Only linked clones get the parent master VM's basic properties, looked up from
                // the provisioning spec, stored as master metadata.
                if (isLC) {
                    InternalVmLookupUtil.MasterVmProperties masterProps = InternalVmLookupUtil.getMasterVmProperties(vcConnection,
                            InternalVmLookupUtil.fromProvisionSpec(provSpec), InternalVmType.PARENT);
                    xconfig.put(VcConstants.ExtraConfigKey.CP_MASTER_META_DATA, masterProps.flattenBasic());
                }

                // The flags key is written only when at least one bit is set, so a zero mask
                // leaves it unset rather than writing "0".
                int agentCustomizationFlagValue = getAgentCustomizationFlagValues(isLC);
                if (agentCustomizationFlagValue != 0) {
                    xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_AGENT_CUSTOMIZATION_FLAGS,
                            String.valueOf(agentCustomizationFlagValue));
                }

                if (doAd) {
                    xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_PREFERRED_DC, connectedAdController);
                } else {
                    // With domain join, the spec name is passed to the guest, and the preferred DC
                    // and site, machine password and checksum keys get the default error value
                    // instead of real data, along with the fast refresh flag "1".
                    if (isSysprepDomainJoinEnabled) {
                        xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_VM_CUSTOMIZATION_SPEC,
                                provSpec.masterVmSpec.customizationSpecName);
                        xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_PREFERRED_DC,
                                VcConstants.ExtraConfigKey.getDefaultErrorValue());
                        xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_PREFERRED_SITE,
                                VcConstants.ExtraConfigKey.getDefaultErrorValue());
                        xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_MACHINE_PW,
                                VcConstants.ExtraConfigKey.getDefaultErrorValue());
                        xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_MACHINE_PW_CHKSUM,
                                VcConstants.ExtraConfigKey.getDefaultErrorValue());
                        xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_FAST_REFRESH_ENABLED, "1");
                    }
                }

                // The final argument is true only when vGPU is on and the datastore lacks multiple
                // host access. The parent MoId is null when no parent was set.
                return new CreateDesktopAction.CreateDesktopExecuteParam(replicaVm,
                        parentVm != null ? parentVm.getMoid() : null, datastore.getMoid(), folderMoId, selectedHost,
                        computerAcctPassword, xconfig, isVgpuEnabled && !datastore.isMultipleHostAccess());
            }
        }, new PostActionExecute() {

            @Override
            public void invoke(Action inheritAction) throws CPException {
                // This is the only place forkCloneMoId is assigned; it is read through
                // getEffectiveAction like the folder result.
                CreateDesktopAction effectiveAction = ((CreateDesktopAction) createDesktopAction.getEffectiveAction(inheritAction));
                forkCloneMoId = effectiveAction.getResultCloneMoId();
            }

        }, null);

        return actionLink;
    }

    /**
     * The clone MoId and its current name are supplied only at run time, after the clone step has
     * filled forkCloneMoId.
     */
    private ActionLink constructActionLinkToWaitForClonePowerOff() {
        WaitThenPowerOffCloneAction waitForPowerOff = new WaitThenPowerOffCloneAction(this, vcConnection, null, false,
                5);

        ActionLink actionLink = new ActionLink(waitForPowerOff, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
                return new WaitThenPowerOffCloneAction.ExecuteParam(forkCloneMoId, getVmName());
            }
        }, null, null);
        return actionLink;
    }

    /**
     * Takes no run-time parameter, so it can run before the clone's MoId matters; build adds it
     * only when vTPM is enabled.
     */
    private ActionLink constructActionLinkToCheckKMSStatus() {
        CheckKMServerAction checkKMSStatusAction = new CheckKMServerAction(this, vcConnection, rpMoid);
        ActionLink actionLink = new ActionLink(checkKMSStatusAction, null, null, null);
        return actionLink;
    }

    /**
     * Targets the clone via the MoId resolved at run time.
     */
    private ActionLink constructActionLinkToAddvTPM() {
        AddVtpmDeviceAction addVtpmAction = new AddVtpmDeviceAction(this, vcConnection, rpMoid);
        ActionLink actionLink = new ActionLink(addVtpmAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
                return new AddVtpmDeviceAction.ExecuteParam(forkCloneMoId);
            }
        }, null, null);
        return actionLink;
    }

    private boolean isVtpmEnabled(VcVersion vcVersion) {
        return Util.isAdvancedConfigEnabled(advConfigSpec, "cloneprep.vtpm.enabled");
    }

    /**
     * The profile id is read from advanced config at build time, without the vGPU-enabled check
     * that getVgpuProfileId applies; build calls this only when vGPU is on.
     */
    private ActionLink constructActionLinkToAddvGPU() {
        AddVgpuDeviceAction addVgpuAction = new AddVgpuDeviceAction(this, vcConnection, null,
                (String) getAdvConfig().get("cloneprep.vgpu.profile.id"));
        ActionLink actionLink = new ActionLink(addVgpuAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
                return new AddVgpuDeviceAction.ExecuteParam(forkCloneMoId);
            }
        }, null, null);
        return actionLink;
    }

    /**
     * Added for every linked clone regardless of flags, always directly after the clone step.
     */
    private ActionLink constructActionLinkToAddDynamicDevice() {
        AddDynamicDirectPathDeviceAction addVgpuAction = new AddDynamicDirectPathDeviceAction(this, vcConnection, null);
        ActionLink actionLink = new ActionLink(addVgpuAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
                return new AddDynamicDirectPathDeviceAction.ExecuteParam(forkCloneMoId);
            }
        }, null, null);
        return actionLink;
    }

    /**
     * Looks up the clone's name by the current MoId. It returns an empty string both when no VM is
     * found and when the lookup throws; the exception is logged only at debug level.
     */
    private String getVmName() {
        try {
            CPVirtualMachine vm = vcConnection.getVirtualMachineByMoid(forkCloneMoId);
            if (vm == null) {
                return "";
            } else {
                return vm.getName();
            }
        } catch (Exception e) {
            logger.debug("Cannot read VM name by forkCloneMoId: {}", forkCloneMoId);
            return "";
        }
    }

    /**
     * The expected guest customization state is snapshotting for sysprep clones and success
     * otherwise.
     */
    private ActionLink constructActionLinkToWaitForCloneCustomization() {
        WaitForCloneCustomizationAction waitForCustomizationAction = new WaitForCloneCustomizationAction(this, vcConnection,
                rpMoid);
        ActionLink actionLink = new ActionLink(waitForCustomizationAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
                return new WaitForCloneCustomizationAction.ExecuteParam(forkCloneMoId, getVmName(),
                        isSysprep ? VcConstants.GUEST_CUSTOMIZATION_STATE.snapshotting
                                : VcConstants.GUEST_CUSTOMIZATION_STATE.success);
            }
        }, null, null);
        return actionLink;
    }

    /**
     * The last parameter is the negation of the datastore's multiple-host-access flag, unboxed
     * here. The useVgpu value is fixed at build time, while MoId, links and filter are read when
     * the step runs.
     */
    private ActionLink contructActionLinkForPowerOnClone(String cloneName, final boolean useVgpu) {
        PowerOnVmAction powerOnAction = new PowerOnVmAction(this, vcConnection, cloneName, false, rpMoid);
        ActionLink actionLink = new ActionLink(powerOnAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
                return new PowerOnVmAction.ExecuteParam(forkCloneMoId, useVgpu, fullLinks, filter,
                        !datastore.isMultipleHostAccess().booleanValue());
            }
        }, null, null);
        return actionLink;

    }

    /**
     * Names and describes the snapshot "base-snapshot" and takes the clone MoId at run time.
     */
    private ActionLink constructActionLinkForSnapshotCreation() throws CPException {
        CreateSnapshotAction createSnapshotAction = new CreateSnapshotAction(this, vcConnection, "base-snapshot", "base-snapshot",
                rpMoid);
        ActionLink actionLink = new ActionLink(createSnapshotAction, new PreActionExecute() {

            @Override
            public ActionInParam invoke() throws CPException {
                return new CreateSnapshotAction.ExecuteParam(forkCloneMoId);
            }
        }, null, null);
        return actionLink;
    }

    /**
     * The password extra config is computed once at build time from the account password, computer
     * name and clone UUID, so a password change after construction is not picked up. Only the VM
     * lookup is deferred to run time.
     */
    private ActionLink constructActionLinkForSetMachinePassword() throws CPException {
        final Map<VcConstants.ExtraConfigKey, String> xconfig = new HashMap<>();
        Util.constructMachinePassword(computerAcctPassword, computerName, cloneUuid, xconfig);

        UpdateExtraConfigAction configMachinePassword = new UpdateExtraConfigAction(this, vcConnection, rpMoid);
        ActionLink actionLink = new ActionLink(configMachinePassword, new PreActionExecute() {

            @Override
            public ActionInParam invoke() throws CPException {
                CPVirtualMachine cloneVm = vcConnection.getVirtualMachineByMoid(forkCloneMoId);
                return new UpdateExtraConfigAction.ExecuteParam(cloneVm, xconfig, null);
            }
        }, null, null);
        return actionLink;
    }

    /**
     * Write lock keyed by clone UUID. It contends with create, delete, power-op, resync and
     * finalize tasks holding a lock on the same clone, so they do not run concurrently with this
     * create; other task classes do not contend.
     */
    private static LockManager.InterTaskLock getCreateSingleCloneLock(String cloneUUID) throws CPException {
        LockManager.InterTaskLock cloneLock = new LockManager.InterTaskLock(cloneUUID,
                LockManager.InterTaskLock.LOCK_TYPE.WRITE, CreateSingleCloneTask.class) {

            @Override
            protected boolean contendsOn(LockManager.InterTaskLock otherLock) {
                return otherLock.taskClz == CreateSingleCloneTask.class || otherLock.taskClz == DeleteSingleCloneTask.class
                        || otherLock.taskClz == SingleClonePowerOpTask.class || otherLock.taskClz == ResyncSingleCloneTask.class
                        || otherLock.taskClz == FinalizeSingleCloneTask.class;
            }
        };
        return cloneLock;
    }

    /**
     * Marks the spec's disk usage Primary, mutating the shared spec, and returns null when no disk
     * is present; build only calls this when a disk is present.
     */
    private ActionLink constructActionLinkForAddPersistentDisks() {
        List<ProvisioningDiskSpec> addDiskSpecs = new ArrayList<ProvisioningDiskSpec>();

        if (isPersistentDiskPresent) {
            diskActionSpec.provisioningDiskSpec.diskUsage = DiskInfo.DiskUsage.Primary;
            addDiskSpecs.add(diskActionSpec.provisioningDiskSpec);
        }

        if (addDiskSpecs.isEmpty()) {
            return null;
        }

        AddPersistentDiskAction addPersistentDiskAction = new AddPersistentDiskAction(this, vcConnection, addDiskSpecs, false,
                rpMoid);

        ActionLink actionLink = new ActionLink(addPersistentDiskAction, new PreActionExecute() {

            @Override
            public ActionInParam invoke() throws CPException {
                // The clone is fetched fresh and a missing VM fails the step. The guest OS type
                // comes from the replica's snapshot "1".
                clonedVm = vcConnection.getVirtualMachineByMoid(forkCloneMoId);
                if (clonedVm == null) {
                    throw new CPException("Failed to retrieve Instant Clone VM with moid: " + forkCloneMoId);
                }

                String replicaVmSnapshotMoId = replicaVm.findSnapshotById("1").getMoid();
                GuestInfo.GuestOsType osType = GuestInfo.getOsTypeFromShapshot(vcConnection, replicaVmSnapshotMoId);

                return new AddPersistentDiskAction.ExecuteParam(clonedVm, osType);
            }

        }, new PostActionExecute() {

            @Override
            public void invoke(Action inheritAction) throws CPException {
                // Relies on clonedVm set by this link's pre-execute callback, so post runs only
                // meaningfully after pre.
                persistentDisksMetadata = addPersistentDiskAction.getPersistentDisksMetadata();
                clonedVm.setPersistentDisksMetadata(persistentDisksMetadata);
            }

        }, null);

        return actionLink;
    }

    /**
     * Recreates the existing disk at the path computed by the move-disk step, which must have run
     * first.
     */
    private ActionLink constructActionLinkForRecreateDisk() {
        RecreateDiskAction recreateDiskAction = new RecreateDiskAction(this, vcConnection, diskActionSpec.provisioningDiskSpec,
                false, rpMoid);

        ActionLink actionLink = new ActionLink(recreateDiskAction, new PreActionExecute() {

            @Override
            public ActionInParam invoke() throws CPException {
                clonedVm = vcConnection.getVirtualMachineByMoid(forkCloneMoId);
                if (clonedVm == null) {
                    throw new CPException("Failed to retrieve Instant Clone VM with moid: " + forkCloneMoId);
                }

                String replicaVmSnapshotMoId = replicaVm.findSnapshotById("1").getMoid();
                GuestInfo.GuestOsType osType = GuestInfo.getOsTypeFromShapshot(vcConnection, replicaVmSnapshotMoId);

                return new RecreateDiskAction.ExecuteParam(clonedVm, recreateDiskDestinationPath, osType);
            }

        }, new PostActionExecute() {

            @Override
            public void invoke(Action inheritAction) throws CPException {
                persistentDisksMetadata = recreateDiskAction.getPersistentDisksMetadata();
                clonedVm.setPersistentDisksMetadata(persistentDisksMetadata);
            }

        }, null);

        return actionLink;
    }

    /**
     * The new path is built at run time, because the datastore is set by a setter after
     * construction. Example: datastore "ds1", clone "clone-01" and disk "data.vmdk" give "[ds1]
     * clone-01/data.vmdk".
     */
    private ActionLink constructActionLinkForMoveDiskDuringRecreate() {
        ProvisioningDiskSpec diskToAttach = diskActionSpec.provisioningDiskSpec;
        DiskInfo.ExistingDiskInfo diskInfo = diskToAttach.attachableDiskInfo.existingDiskInfo;

        MoveDiskAction moveDiskAction = new MoveDiskAction(this, vcConnection, rpMoid, null, diskInfo.diskPath, null);

        ActionLink actionLink = new ActionLink(moveDiskAction, new PreActionExecute() {

            @Override
            public ActionInParam invoke() throws CPException {

                StringBuilder newDiskPath = new StringBuilder();
                recreateDiskDestinationPath = newDiskPath.append("[").append(datastore.getName()).append("]").append(" ")
                        .append(cloneName).append("/").append(diskInfo.diskName).toString();
                return new MoveDiskAction.ExecuteParam(forkCloneMoId, recreateDiskDestinationPath);
            }
        }, null, null);

        return actionLink;
    }

    /**
     * Instant clones need a guest power cycle around device changes. The order is wait for power
     * off, add vGPU, optional KMS check, add vTPM, then power on. Example: with only hotplug
     * flipped, just the power-off and power-on links are added.
     */
    private void handleGuestRebootForIC(List<ActionLink> actionLinks) throws CPException {
        if (isVgpuEnabled || isHotplugFlipped || isVtpmEnabled) {
            actionLinks.add(constructActionLinkToWaitForClonePowerOff());
        }

        if (isVgpuEnabled) {
            actionLinks.add(constructActionLinkToAddvGPU());
        }

        if (isVtpmEnabled) {
            // Check the KM server unless the feature set allows skipping it
            if (!Feature.SKIP_KMSERVER_VERIFICATION.isSupported(vcConnection.getFeatureSet())) {
                actionLinks.add(constructActionLinkToCheckKMSStatus());
            }
            actionLinks.add(constructActionLinkToAddvTPM());
        }

        // Power the VM back on after the device changes
        if (isVgpuEnabled || isHotplugFlipped || isVtpmEnabled) {
            actionLinks.add(contructActionLinkForPowerOnClone(cloneName, isVgpuEnabled));
        }
    }

    /**
     * Runs guest customization with the named spec and AD spec against the clone resolved at run
     * time; used only for sysprep domain join.
     */
    private ActionLink constructActionLinkForCustomizingVm(String specName) {
        CustomizeVmAction customizeVmAction = new CustomizeVmAction(this, vcConnection, rpMoid, specName, cloneName, adSpec);
        ActionLink actionLink = new ActionLink(customizeVmAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
                return new CustomizeVmAction.ExecuteParam(forkCloneMoId);
            }

        }, null, null);
        return actionLink;
    }

    /**
     * Validates the version first. Order: AD, folder, clone, linked clone device and customization
     * steps, disk steps, linked clone power-on, instant clone reboot handling, then the
     * customization wait. Folder resolution queries the connection now, during construction.
     */
    @Override
    public List<ActionLink> build(VcVersion version) throws CPException {
        version.validateVersionSupport();

        List<ActionLink> actionLinks = new ArrayList<>();

        logger.info("Creating a new Instant Clone {} VM named {} with {} customization", isLinuxVm ? "Linux" : "Windows",
                cloneName, isSysprep ? "SysPrep" : "ClonePrep");

        // Reset is used when the AD account is to be reused; otherwise a new account is created.
        // Neither runs for out-of-band AD or domain join.
        if (doAd) {
            if (reuseAdAcct) {
                // Reset Ad account
                actionLinks.add(constructActionLinkForResetAdAcct(adSpec));
            } else {
                // Create Ad account
                actionLinks.add(constructActionLinkForAddAdAcct(adSpec));
            }
        }

        // With only a folder MoId and no name, no lookup or creation happens and the MoId is used
        // as given.
        if (folderName != null) {
            CPFolder folder = vcConnection.getFolderForRPByName(folderName, rpMoid);
            if (folder == null) {
                actionLinks.add(constructActionLinkForCreateFolder());
            } else {
                folderMoId = folder.getMoid();
            }
        }

        actionLinks.add(constructActionLinkForCreateDesktop(version));

        // Linked clone path: dynamic device, then vGPU and vTPM before any password or
        // customization step.
        if (isLC) {
            actionLinks.add(constructActionLinkToAddDynamicDevice());

            if (isVgpuEnabled) {
                actionLinks.add(constructActionLinkToAddvGPU());
            }
            if (isVtpmEnabled) {
                // Check the KM server unless the feature set allows skipping it
                if (!Feature.SKIP_KMSERVER_VERIFICATION.isSupported(vcConnection.getFeatureSet())) {
                    actionLinks.add(constructActionLinkToCheckKMSStatus());
                }
                actionLinks.add(constructActionLinkToAddvTPM());
            }

            // Sysprep with domain join customizes via the spec; sysprep without it only sets the
            // machine password. Non-sysprep takes a snapshot first and then sets the password.
            if (isSysprep) {
                if (isSysprepDomainJoinEnabled) {
                    actionLinks.add(constructActionLinkForCustomizingVm(provSpec.masterVmSpec.customizationSpecName));
                } else {
                    actionLinks.add(constructActionLinkForSetMachinePassword());
                }
            } else {
                // Snapshot
                actionLinks.add(constructActionLinkForSnapshotCreation());

                // Set machine password
                actionLinks.add(constructActionLinkForSetMachinePassword());
            }
        }

        // A recreate needs two links, move then recreate, because the recreate reads the path the
        // move computes.
        if (isPersistentDiskPresent) {
            if (isRecreateDiskPresent) {
                actionLinks.add(constructActionLinkForMoveDiskDuringRecreate());
                actionLinks.add(constructActionLinkForRecreateDisk());
            } else {
                actionLinks.add(constructActionLinkForAddPersistentDisks());
            }
        }

        // Turn On VM as per start action
        if (activate && isLC) {
            // Only linked clones power on here, and only when activate is set; instant clones
            // power on only inside the reboot handling.
            actionLinks.add(contructActionLinkForPowerOnClone(cloneName, isVgpuEnabled));
        }

        // Runs after the disk steps, so instant clone device changes happen after any persistent
        // disk is attached.
        if (!isLC) {
            handleGuestRebootForIC(actionLinks);
        }

        // Always last, so it observes the clone after all device, disk and power steps.
        if (waitCustomization) {
            actionLinks.add(constructActionLinkToWaitForCloneCustomization());
        }

        return actionLinks;
    }

    /**
     * Returns the merged map held by the spec rather than a copy, so callers see and share the
     * same instance used for flags and extra config.
     */
    public Map<String, String> getAdvConfig() {
        return advConfigSpec.configMap;
    }
}
