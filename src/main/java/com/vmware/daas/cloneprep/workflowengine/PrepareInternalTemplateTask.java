/*
 * Builds and runs the ordered action list that creates and prepares a new internal template VM
 * from a master VM snapshot, or that changes the debug state of an existing one. The constructor
 * validates the priming spec, decides whether the template needs a domain join, picks the computer
 * name and password, and then calls build so every link is fixed before the task runs. Each link
 * pairs an action with a pre-execute callback that reads this object's fields when the action
 * starts, and some links have a post-execute callback that writes results back to those fields.
 * The clone link's callback stores the new VM moid, and every later link reads it. The AD links
 * store the connected domain controller for the extra-config link, and the snapshot link stores
 * the snapshot moid for its getter. Because of these hand-offs, the order of links in build must
 * be kept.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.AddDiskAction;
import com.vmware.daas.cloneprep.action.AddToAdDomainAction;
import com.vmware.daas.cloneprep.action.CreateCloneAction;
import com.vmware.daas.cloneprep.action.CreateSnapshotAction;
import com.vmware.daas.cloneprep.action.PowerOnVmAction;
import com.vmware.daas.cloneprep.action.ReconfigReplicaForITAction;
import com.vmware.daas.cloneprep.action.RemoveDynamicDirectPathDeviceAction;
import com.vmware.daas.cloneprep.action.RemoveVgpuDeviceAction;
import com.vmware.daas.cloneprep.action.ResetAdDomainAction;
import com.vmware.daas.cloneprep.action.ToggleProtectEntityAction;
import com.vmware.daas.cloneprep.action.UpdateExtraConfigAction;
import com.vmware.daas.cloneprep.action.WaitForInternalTemplateAction;
import com.vmware.daas.cloneprep.action.WaitForInternalVmAction;
import com.vmware.daas.cloneprep.ad.AdOperation;
import com.vmware.daas.cloneprep.cache.CPComputeResource;
import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcUnexpectedResultException;
import com.vmware.daas.cloneprep.common.ClonePrepContext;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PostActionExecute;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.progress.ProgressUpdateable;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.SysprepUtil;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupUtil;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.AdConfig;
import com.vmware.daas.cloneprep.service.Feature;
import com.vmware.daas.cloneprep.service.ParentDomainJoinInfo;
import com.vmware.daas.cloneprep.service.ProvisioningDiskSpec;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;
import com.vmware.daas.cloneprep.service.SourceTemplateSpec;
import com.vmware.daas.cloneprep.vcsubsystem.GuestInfo;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.SnapshotTree;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.vcsubsystem.VirtualDisk;
import com.vmware.daas.vimclient.VcVersion;
import com.vmware.vim25hic.VirtualDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * This class defines an action list, a chunk of actions that have no concurrency between each other.
 * Used to create and prepare a new internal template VM, or to change the debug state of an existing one.
 */
public class PrepareInternalTemplateTask extends Task implements ProgressUpdateable, ActionListGenerator {
    private static final CPLogger log = new CPLogger(PrepareInternalTemplateTask.class);

    /**
     * Kept whole because the clone pre-action reads its advanced config, network specs and master
     * spec again when the action runs, not only at construction.
     */
    private ResourcePrimingSpec primeSpec;

    /**
     * The master VM is named by moid or instance uuid, and its snapshot by id or creation time.
     * The clone link builder resolves them and overwrites the moid fields with the values it
     * found.
     */
    private String masterVmInstanceUuid;
    private String masterVmMoId;
    private String masterVmSnapshotMoId;
    private String masterVmSnapshotId;
    /**
     * Used only when no snapshot id is given. A value of 0 or below counts as not supplied.
     */
    private long masterVmSsCreateTime;

    // vc connection that the internal template vm belongs to
    private IVcConnection vcConnection;

    // out parameter
    private String internalTemplateVmMoId; // VM moId that clone is created on.
    /**
     * Set by the AD add or reset post-callback, or from the advanced config inside the clone
     * pre-action for out-of-band AD. The extra-config link reads it.
     */
    private String connectedAdController; // out parameter for addToAd action
    /**
     * Null until the snapshot link's post-callback runs. It is then returned by
     * getInternalTemaplateSnapshotMoId.
     */
    private String internalTemplateSnapshotmMoId;

    // cloneDiskSpecs, are the target local ds for cloned VM.
    private ProvisioningDiskSpec[] diskSpecs;

    private String replicaProfileId; // this internal template belongs to this policy.

    /**
     * Generated once, then used as the clone name, in the AD account description, by power-on and
     * wait, and as the source of the clone uuid extra-config value.
     */
    private String internalTemplateName;
    private String rpMoid;
    /**
     * These three stay empty when no domain join is set up, and they are still written to the
     * clone's extra config as those empty strings.
     */
    private String primedFqdn = "";
    private String guestComputerName = "";
    private String machinePassword = "";
    /**
     * A non-null getVm() makes build change that VM's debug state instead of creating a new
     * template.
     */
    private DebugSettingHelper debugSetting;
    /**
     * Gates the power-on and wait links in build. Without them the snapshot is taken on a VM that
     * was never booted.
     */
    private boolean needDomainJoin;
    /**
     * True when the spec supplied itMachineName. It selects the reset-account link and writes "1"
     * to the priming-computer-account extra config.
     */
    private boolean usingItMachineName;
    private boolean isLinuxVm;
    private boolean isSysprep;
    private boolean isSysprepDomainJoinEnabled;
    /**
     * When enabled through the advanced config, the clone moves all disk backings. Otherwise it
     * gets new child disk backings.
     */
    private boolean FullCloneInternalTemplate;

    /**
     * Constructor check preconditions and compose the action list.
     * This constructor will create VM by cloning from a snapshot.
     *
     * @param request the request this task belongs to
     * @param vcConnection remote connection to VC
     * @param debugSetting used to control the existing VM's debug setting and the disabled-methods update
     * @param primeSpec Resource Priming Spec
     */
    public PrepareInternalTemplateTask(
            Request request,
            IVcConnection vcConnection,
            ResourcePrimingSpec primeSpec,
            DebugSettingHelper debugSetting) throws CPException {
        super(request);
        Assert.notNull(this.requestId, "Request is null");
        Assert.notNull(primeSpec, "Resource Priming spec is null");
        this.primeSpec = primeSpec;

        SourceTemplateSpec masterVmSpec = primeSpec.masterVmSpec;
        Assert.notNull(masterVmSpec, "SourceTemplateSpec is null");

        // At least one identifier must be non-blank. When both are given, the moid is used for the
        // lookup.
        boolean isVmMoIdSupplied = StringUtils.isNotBlank(masterVmSpec.vmMoId);
        boolean isVmInstanceUuidSupplied = StringUtils.isNotBlank(masterVmSpec.vmInstanceUuid);
        Assert.that(isVmMoIdSupplied || isVmInstanceUuidSupplied,
                "Both master vm moid and instance uuid not supplied.");

        // The snapshot id takes priority over the creation time when both are present.
        boolean isSsIdSupplied = StringUtils.isNotBlank(masterVmSpec.snapshotId);
        boolean isSsCreationTimeSupplied = masterVmSpec.snapshotCreateTime > 0;
        Assert.that(isSsIdSupplied || isSsCreationTimeSupplied,
                "Both master vm snapshot moid and creation time not supplied.");

        Assert.notNull(primeSpec.cloneDiskSpecs, "ProvisioningDiskSpec is null");
        Assert.notNull(vcConnection, "vcConnection is null");

        this.vcConnection = vcConnection;
        this.masterVmInstanceUuid = masterVmSpec.vmInstanceUuid;
        this.masterVmMoId = masterVmSpec.vmMoId;
        this.masterVmSnapshotId = masterVmSpec.snapshotId;
        this.masterVmSsCreateTime = masterVmSpec.snapshotCreateTime;
        diskSpecs = primeSpec.cloneDiskSpecs;
        replicaProfileId = primeSpec.replicaProfileId;
        rpMoid = primeSpec.computeSpec.resourcePoolMoId;
        isLinuxVm = Util.isLinuxVm(primeSpec.advancedConfig);
        this.FullCloneInternalTemplate = Util.isAdvancedConfigEnabled(primeSpec.advancedConfig,
            "cloneprep.template.fullclone");
        isSysprep = SysprepUtil.isSysprepCustomization(primeSpec.masterVmSpec);
        isSysprepDomainJoinEnabled = SysprepUtil.isSysprepDomainJoinEnabled(primeSpec.guestCustSpec);

        // The name must exist before build runs, because the AD description and the clone action
        // are created with it during build.
        internalTemplateName = Util.generateInternalTemplateName();

        Assert.notNull(debugSetting, "debugSetting is null");
        Assert.notNull(debugSetting.getEffectiveInput(), "debugSetting effectiveInput is null");
        this.debugSetting = debugSetting;

        // A domain join is only considered for a new VM. The debug-change path keeps the empty
        // name, password and FQDN.
        this.needDomainJoin = false;

        if (null == debugSetting.getVm()) {

            // For in-band AD, the spec must carry an AD connection. The name is either the given
            // itMachineName, whose account is later reset, or a generated one, whose account is
            // later added. The password is generated according to whether the guest is Linux.
            if (!ClonePrepContext.get().isOutOfBandAdOperation()) {
                this.needDomainJoin = true;
                Assert.notNull(primeSpec.adConnSpec, "AdConnection Spec is null");
                Assert.notNull(primeSpec.adConnSpec.adConnId, "AdConnectionId is null");
                this.primedFqdn = primeSpec.adConnSpec.adConnId.fqdn;

                if (StringUtils.isNotEmpty(primeSpec.itMachineName)) {
                    this.guestComputerName = primeSpec.itMachineName;
                    usingItMachineName = true;
                } else {
                    this.guestComputerName = generateComputerAccountName();
                    usingItMachineName = false;
                }
                this.machinePassword = AdOperation.generateComputerAccountDomainPassword(isLinuxVm);

            } else {
                // For out-of-band AD, the join data comes from the parent. Both the computer name
                // and the machine password must be non-blank, otherwise needDomainJoin stays false
                // and no power-on or wait links are added.
                ParentDomainJoinInfo djoinInfo = primeSpec.parentDjoinInfo;
                if (djoinInfo != null &&
                        StringUtils.isNotBlank(djoinInfo.computerName) &&
                        StringUtils.isNotBlank(djoinInfo.machinePassword)
                ) {
                    this.needDomainJoin = true;
                    this.primedFqdn = djoinInfo.fqdn;
                    this.guestComputerName = djoinInfo.computerName;
                    this.machinePassword = djoinInfo.machinePassword;
                }
            }
        }

        // Runs in the constructor, so every field above must already be set. build also looks up
        // the master VM and snapshot on VC, so lookup failures surface as a CPException from this
        // constructor.
        addActionLinks(build(this.vcConnection.getVcVersion()));

        // Created after the links are added because the total shares are computed from the action
        // list.
        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    /**
     * Returns null until the clone link's post-callback has stored the new VM moid.
     */
    public String getInternalTemaplateMoId() {
        return internalTemplateVmMoId;
    }

    public String getInternalTemaplateSnapshotMoId() {
        return internalTemplateSnapshotmMoId;
    }

    /**
     * Example: a hash of -12345 gives Math.abs 12345, so the name is "it12345". Names longer than
     * 15 characters keep only their first 15.
     */
    private String generateComputerAccountName() {
        // "it" followed by the absolute hash of a random uuid, cut to 15 characters.
        // Integer.MIN_VALUE has no positive absolute value.
        int uuidInt = UUID.randomUUID().toString().hashCode();
        while (uuidInt == Integer.MIN_VALUE) { // generate another one
            uuidInt = UUID.randomUUID().toString().hashCode();
        }

        String uuid = "it" + Math.abs(uuidInt);
        if (uuid.length() > 15) {
            uuid = uuid.substring(0, 15);
        }

        return uuid;
    }

    /**
     * Adds an AD computer account in the spec's container path, so containerPath must be non-null.
     * The description names the template so that accounts of removed templates can be recognised.
     * The post-callback keeps the controller the action connected to.
     */
    private ActionLink constructActionLinkForAddAdAcct(
            AdConfig.AdConnectionSpec adConnSpec) {
        Assert.notNull(adConnSpec, "Ad spec is null");
        Assert.notNull(adConnSpec.containerPath, "Ad spec contains null container path");

        final AddToAdDomainAction createAdAcctAction = new AddToAdDomainAction(
                this,
                adConnSpec,
                adConnSpec.containerPath,
                this.guestComputerName,
                this.machinePassword,
                "Internal Template account. Can be deleted if vm " + this.internalTemplateName + " does not exist in the VC");

        // we pass the connected dc as — guestinfo.preferredDC, in the InternalTemplateVM extra config
        PostActionExecute cachePreferredAD = new PostActionExecute() {
            @Override
            public void invoke(final Action inheritAction) throws CPException {
                // Runs only after the account action has executed, so connectedAdController is
                // valid for the extra-config link that build places after this one.
                PrepareInternalTemplateTask.this.connectedAdController = createAdAcctAction.getConnectedAdController();
            }};

        ActionLink actionLink = new ActionLink(createAdAcctAction,
                null,
                cachePreferredAD,
                null);

        return actionLink;
    }

    /**
     * Used when itMachineName was supplied: the existing account is reset with the new password
     * instead of being created. Unlike the add variant, this does not assert containerPath.
     */
    private ActionLink constructActionLinkForResetAdAcct(
            AdConfig.AdConnectionSpec adConnSpec) {
        Assert.notNull(adConnSpec, "Ad spec is null");

        final ResetAdDomainAction resetAdAcctAction = new ResetAdDomainAction(
                this,
                adConnSpec,
                adConnSpec.containerPath,
                this.guestComputerName,
                this.machinePassword);

        // we pass the connected dc as — guestinfo.preferredDC, in the InternalTemplateVM extra config
        PostActionExecute cachePreferredAD = new PostActionExecute() {
            @Override
            public void invoke(final Action inheritAction) throws CPException {
                PrepareInternalTemplateTask.this.connectedAdController = resetAdAcctAction.getConnectedAdController();
            }};

        ActionLink actionLink = new ActionLink(resetAdAcctAction,
                null,
                cachePreferredAD,
                null);

        return actionLink;
    }

    /**
     * Writes the preferred domain controller into the template's extra config. The VM is looked up
     * inside the pre-action because its moid is only known after the clone post-callback has run.
     */
    private ActionLink constructActionLinkForAddConnectedADControllerInfo() throws CPException {
        UpdateExtraConfigAction addPreferredADAction = new UpdateExtraConfigAction(this, vcConnection, this.rpMoid);
        ActionLink actionLink = new ActionLink (addPreferredADAction,
            new PreActionExecute() {
                @Override
                public ActionInParam invoke() throws CPException {

                    Map<VcConstants.ExtraConfigKey, String> xconfigToAdd = new HashMap<VcConstants.ExtraConfigKey, String>();
                    // Holds whatever the AD post-callback stored, which is null if the action
                    // reported no controller.
                    xconfigToAdd.put(VcConstants.ExtraConfigKey.GUESTINFO_PREFERRED_DC, PrepareInternalTemplateTask.this.connectedAdController);
                    CPVirtualMachine internalTempalteVm = vcConnection
                            .getVirtualMachineByMoid(PrepareInternalTemplateTask.this.internalTemplateVmMoId);

                    return new UpdateExtraConfigAction.ExecuteParam(internalTempalteVm, xconfigToAdd, null);
                }
            },
            null,
            null);

        return actionLink;
    }

    /**
     * Resolves the master VM, its snapshot, the delta disk format, the datastore, the resource
     * pool and the NIC network map while building, and throws if either lookup fails. The extra
     * config is assembled later, in the pre-action at run time, and the post-callback records the
     * new VM moid.
     */
    private ActionLink constructActionLinkForCreateLinkClone() throws CPException {
        // The moid is preferred, and the instance uuid lookup is used only when the moid is blank.
        CPVirtualMachine masterVm = StringUtils.isNotBlank(masterVmMoId) ?
                vcConnection.getVirtualMachineByMoid(masterVmMoId)
                :
                vcConnection.getVirtualMachineByInstanceUUID(masterVmInstanceUuid);
        if (masterVm == null) {
            throw new CPException("Failed to retrieve master VM. " +
                    ((masterVmMoId != null)?
                            (" moid = " + masterVmMoId)
                            :
                            (" instance uuid = " + masterVmInstanceUuid)));
        }
        // Replaces the input with the resolved moid, so the clone parameters and logs carry a moid
        // even when only the uuid was supplied.
        masterVmMoId = masterVm.getMoid();

        SnapshotTree ssTree = null;
        // Looks up by id when one is given, otherwise by the snapshot's creation time.
        if (StringUtils.isNotBlank(masterVmSnapshotId)) {
            ssTree = masterVm.findSnapshotById(masterVmSnapshotId);
        } else {
            ssTree = masterVm.findSnapshotByCreationTime(masterVmSsCreateTime);
        }

        if (ssTree == null) {
            throw new CPException("Failed to retrieve master Vm snapshot. " +
                    " snapshot id = " + masterVmSnapshotId +
                    ", creation time = " + masterVmSsCreateTime);
        }
        // Used later for the clone source, the NIC count, the OS type lookup and the agent
        // customization flags.
        masterVmSnapshotMoId = ssTree.getMoid();

        String formatString = vcConnection.getSnapshotByMoid(masterVmSnapshotMoId)
                .getSystemBaseDiskDeltaDiskFormat(masterVm);
        // The format string is matched case-insensitively against the enum names. Example:
        // "REDOLOGFORMAT" selects redoLogFormat. A null or unmatched string also leaves
        // redoLogFormat.
        VirtualDisk.DeltaDiskFormat format = VirtualDisk.DeltaDiskFormat.redoLogFormat; // default
        for (VirtualDisk.DeltaDiskFormat deltaFormat : VirtualDisk.DeltaDiskFormat.values()) {
            if (deltaFormat.name().equalsIgnoreCase(formatString)) {
                format = deltaFormat;
                break;
            }
        }

        // Place the internal template on the best clone datastore, or on the master VM's system disk datastore
        String bestDatastore = null;
        // Chooses between the best of the spec's clone datastores and the datastore of the
        // master's system base disk.
        Boolean createItOnBestDatastore = Util.isAdvancedConfigEnabled(primeSpec.advancedConfig,
                "create.it.on.best.datastore");
        if (createItOnBestDatastore) {
            bestDatastore = vcConnection.getBestDatastore(primeSpec.storageSpec.cloneDatastoreMoIds).getMoid();
        }else {
            bestDatastore = masterVm.getSystemBaseDiskDatastoreMoId();
        }

        // delta disk format should be redo log if the chosen datastore is VSAN 2.
        if (vcConnection.isVsan2Datastore(bestDatastore)) {
            format = VirtualDisk.DeltaDiskFormat.redoLogFormat;
        }

        /*
        * If not all datastores of the master VM are accessible from the target RP cluster,
        * leave the resource pool and the network mapping unset so the clone uses
        * the same resource pool as the master.
        */
        boolean isMasterDSAccessible = true;
        // When no cluster is found for the resource pool, the target set is empty, so any master
        // with datastores falls back to the master's resource pool.
        CPComputeResource clusterForTargetRP =
                vcConnection.getClusterForResourcePool(this.rpMoid);
        Set<String> targetRPDS = (clusterForTargetRP != null) ? clusterForTargetRP.getDatastores() : new HashSet<>();
        List<String> masterVmDS = Arrays.asList(masterVm.getDatastores());

        // Example: if the master uses {ds1, ds2} and the target cluster sees only {ds1}, the check
        // fails, so itRpMoId and the NIC map stay null.
        if (!targetRPDS.containsAll(masterVmDS)) {
            //datastores of master VM not accessible on targetRP cluster
            isMasterDSAccessible = false;
            if(log.isDebugEnabled()){
                log.debug("Internal Template with master {} with datastores {}. one or more DS of masterVM not accessible in the target cluster. "
                        +"Using same resource pool as master", new Object[] {masterVmMoId, masterVmDS});
            }
        }
        // Null values are passed to the clone action, leaving the resource pool and network
        // mapping unset.
        String itRpMoId = null;
        Map<String, Set<String>> nicNetworkMoIdsMap = null;
        if (isMasterDSAccessible) {
            itRpMoId = rpMoid;
            nicNetworkMoIdsMap = Util.getNicNetworkMoIdsMap(primeSpec.networkSpecs);
        }
        VirtualDisk.RelocateDiskMoveOptions virtualDiskType;
        if (this.FullCloneInternalTemplate)
            virtualDiskType = VirtualDisk.RelocateDiskMoveOptions.moveAllDiskBackingsAndDisallowSharing;
        else
            virtualDiskType = VirtualDisk.RelocateDiskMoveOptions.createNewChildDiskBacking;

        final CreateCloneAction createInternalTeamplateAction = new CreateCloneAction(
                this,
                vcConnection,
                this.internalTemplateName,
                bestDatastore,
                itRpMoId,
                null,
                virtualDiskType,
                format,
                4, // param to retrieve GV info
                this.replicaProfileId, // To fetch GV of IT VMs of this replica profile
                this.replicaProfileId, // To fetch GV of IT VMs of this replica profile
                null, // No reference VM for DRS mode
                null, // No Brandvalue's for IT VM's
                null, // no location spec for internal templates
                nicNetworkMoIdsMap);

        // The clone is the first link, so this pre-action only relies on values set in the
        // constructor and earlier in this method.
        final ActionLink actionLink = new ActionLink(createInternalTeamplateAction, // action instance
                new PreActionExecute() {
            @Override
            public ActionInParam invoke()
                    throws CPException {
                // The seeded map is marked as an internal template, with the fork and NGA-fork
                // flags set to 0.
                Map<VcConstants.ExtraConfigKey, String> xconfig = VcUtil.seedClonePrepExtraConfig();
                xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_IT, "1");
                xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_FORKED, "0");
                xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_NGAFORK, "0");

                String defaultVal = VcConstants.ExtraConfigKey.getDefaultErrorValue();
                // better to have an empty default value to avoid confusing with legit error code/category.
                xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_IT_ERROR_CATEGORY, defaultVal);
                xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_IT_ERROR_CODE, defaultVal);
                xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_IT_ERROR_DESCRIPTION, defaultVal);

                // Non-zero only for sysprep customization, so other templates get no agent
                // customization flags key.
                int flags = getAgentCustomizationFlags();
                if (0 != flags) {
                    xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_AGENT_CUSTOMIZATION_FLAGS,
                            String.valueOf(flags));
                }

                InternalVmLookupUtil.MasterVmProperties masterProps = InternalVmLookupUtil.getMasterVmProperties(
                        vcConnection,
                        InternalVmLookupUtil.fromPrimingSpec(primeSpec),
                        InternalVmType.INTERNAL_TEMPLATE);
                // Records the master VM's basic properties, flattened into one value, on the
                // clone.
                xconfig.put(VcConstants.ExtraConfigKey.CP_MASTER_META_DATA, masterProps.flattenBasic());

                xconfig.put(VcConstants.ExtraConfigKey.CP_IT_PRIMING_COMPUTER_ACCOUNT,
                        PrepareInternalTemplateTask.this.usingItMachineName ? "1" : "0");
                xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_HOSTNAME, PrepareInternalTemplateTask.this.guestComputerName);
                // The NIC count is read from the master snapshot being cloned, not from the
                // master's current state.
                xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_NIC_COUNT, String.valueOf(
                        vcConnection.getSnapshotNicsCount(PrepareInternalTemplateTask.this.masterVmSnapshotMoId)));

                // The clone uuid is the template name with the internal template prefix removed.
                // Example: a name made of that prefix followed by "abc" gives "abc".
                String cloneUuid = internalTemplateName.replace(Util.getInternalTemplatePrefix(), "");
                xconfig.put(VcConstants.ExtraConfigKey.CP_CLONE_UUID, cloneUuid);

                // populate MachinePassword for non-sysprep customization.
                if (isSysprep == false) {
                    // Skipped for sysprep. The password is combined with the computer name and
                    // clone uuid, and xconfig is passed in.
                    Util.constructMachinePassword(PrepareInternalTemplateTask.this.machinePassword,
                            PrepareInternalTemplateTask.this.guestComputerName,
                            cloneUuid, xconfig);
                }

                // Empty when no domain join was set up in the constructor.
                xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_PRIMED_DOMAIN, PrepareInternalTemplateTask.this.primedFqdn);

                xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_IT_CUSTOMIZE_STATE,
                        VcConstants.GUEST_CUSTOMIZATION_STATE.pending.name());

                // The debug state key is written only when the effective input is not NA.
                if (debugSetting.getEffectiveInput() != VcConstants.INTERNAL_VM_DEBUG_STATE.NA) {
                    xconfig.put(VcConstants.ExtraConfigKey.INTERNAL_VM_DEBUG_STATE,
                            debugSetting.getEffectiveInput().name());
                }

                // with out-of-band AD operation the preferred DC comes from the advanced config
                if (PrepareInternalTemplateTask.this.primeSpec.advancedConfig != null &&
                        PrepareInternalTemplateTask.this.primeSpec.advancedConfig.configMap != null &&
                        ClonePrepContext.get().isOutOfBandAdOperation()) {

                    // Overwrites the field at run time. The value is written only when non-empty,
                    // so a missing config key adds no preferred DC entry.
                    PrepareInternalTemplateTask.this.connectedAdController = (String) PrepareInternalTemplateTask.this.primeSpec.advancedConfig.configMap.get("guestinfo.preferredDC");

                    if (StringUtils.isNotEmpty(PrepareInternalTemplateTask.this.connectedAdController))
                        xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_PREFERRED_DC, PrepareInternalTemplateTask.this.connectedAdController);
                }

                // The master debug mode is set to an empty value, and LINUX_VM is "true" or
                // "false".
                xconfig.put(VcConstants.ExtraConfigKey.MASTER_VM_DEBUG_MODE, "");
                xconfig.put(VcConstants.ExtraConfigKey.LINUX_VM, Boolean.toString(PrepareInternalTemplateTask.this.isLinuxVm));

                if (PrepareInternalTemplateTask.this.primeSpec.advancedConfig != null
                        && PrepareInternalTemplateTask.this.primeSpec.advancedConfig.configMap != null) {
                    // pass the devices.hotplug flag on from the advanced config.

                    String hotplug = (String) PrepareInternalTemplateTask.this.primeSpec.advancedConfig.configMap.get(
                            "devices.hotplug");
                    // Only a non-empty hotplug value is copied. Otherwise no key is written.
                    if (StringUtils.isNotEmpty(hotplug)) {
                        xconfig.put(VcConstants.ExtraConfigKey.DEVICES_HOTPLUG, hotplug);
                    }
                }

                // Collects the device keys of the master's current virtual disks, joined by
                // commas. Example: disks with keys 2000 and 2001 give "2000,2001". No key is
                // written when there are no disks.
                VirtualDevice[] devices = masterVm.getCurrentDevices();
                if (null != devices && devices.length > 0) {
                    String virtualDiskKeys = Arrays.stream(devices)
                            .filter(d -> d instanceof com.vmware.vim25hic.VirtualDisk)
                            .map(d -> Integer.toString(d.getKey()))
                            .collect(Collectors.joining(","));
                    if (virtualDiskKeys.length() > 0) {
                        xconfig.put(VcConstants.ExtraConfigKey.DEVICES_OSDISKKEYS, virtualDiskKeys);
                    }
                }

                // The folder moid may be null if the internal template folder is not found under
                // the resource pool.
                return new CreateCloneAction.ExecuteParam(
                        masterVmMoId,
                        masterVmSnapshotMoId,
                        getInternalTemplateFolderMoId(),
                        xconfig);
            } // prepareParams
        },

        new PostActionExecute() {
            @Override
            public void invoke(Action inheritAction)
                    throws CPException {
                // Reads the result from the action the framework reports as effective for this
                // run. The moid stored here is what every following link passes to its action.
                CreateCloneAction effectiveAction =
                        (CreateCloneAction) createInternalTeamplateAction.getEffectiveAction(inheritAction) ;
                // Populate VM ID of the internal template, used by the following actions
                PrepareInternalTemplateTask.this.internalTemplateVmMoId = effectiveAction.getResultCloneVmMoId();
            }

        },
        null); // generic completion callback

        return actionLink;
    }

    /**
     * Removes vGPU devices from the new clone. The moid is read in the pre-action because it only
     * exists once the clone link has run.
     */
    private ActionLink constructActionLinkForRemovePassthruDevice() throws CPException {
        RemoveVgpuDeviceAction removePassthruAction = new RemoveVgpuDeviceAction(this, vcConnection, this.rpMoid);

        ActionLink actionLink = new ActionLink (removePassthruAction,
            new PreActionExecute() {
                @Override
                public ActionInParam invoke() throws CPException {

                    return new RemoveVgpuDeviceAction.ExecuteParam(internalTemplateVmMoId);
                }
            },
            null,
            null);

        return actionLink;
    }

    /**
     * Keeps only the disk specs that have attachable disk info. Returns null when there are none,
     * so a caller must skip a null link.
     */
    private ActionLink constructActionLinkForAddDisks() {
        final List<ProvisioningDiskSpec> addDiskSpecs = new ArrayList<ProvisioningDiskSpec>();

        for (ProvisioningDiskSpec spec : diskSpecs) {
            if (spec.attachableDiskInfo != null) {
                addDiskSpecs.add(spec);
            }
        }

        if (addDiskSpecs.isEmpty()) {
            return null;
        }

        final AddDiskAction addDiskAction = new AddDiskAction(this, vcConnection, addDiskSpecs, false, this.rpMoid);

        final ActionLink actionLink = new ActionLink (addDiskAction,
                new PreActionExecute() {
                    @Override
                    public ActionInParam invoke() throws CPException {
                        // The VM is looked up at run time. A missing VM fails the action instead
                        // of passing null on.
                        CPVirtualMachine internalTemplateVm = vcConnection.getVirtualMachineByMoid(internalTemplateVmMoId);
                        if (internalTemplateVm == null) {
                            throw new CPException("Failed to retrieve Internal Template VM with moid: " + internalTemplateVmMoId);
                        }

                        // Get Os type from base snapshot
                        GuestInfo.GuestOsType osType =
                                GuestInfo.getOsTypeFromShapshot(
                                        vcConnection,
                                        masterVmSnapshotMoId);
                        return new AddDiskAction.ExecuteParam(internalTemplateVm, osType);
                    }},
                null,
                null);

        return actionLink;
    }

    /**
     * Protects the new VM. The enable flag decides whether the listed protected methods are
     * enabled or disabled. The parameters carry the VM moid, a 10-second TimeSpan and true.
     */
    private ActionLink constructProtectVmActionForNewVm(boolean enable) {
        String[] disabledMethods = VcConstants.PROTECT_INTERNAL_TEMPLATE_DISABLED_METHODS;

        ToggleProtectEntityAction protectVmAction = new ToggleProtectEntityAction(this,
                vcConnection,
                MoType.VIRTUAL_MACHINE,
                enable,
                disabledMethods, this.rpMoid);

        ActionLink actionLink = new ActionLink(protectVmAction,
                new PreActionExecute() {
                    @Override
                    public ActionInParam invoke() throws CPException {
                        return new ToggleProtectEntityAction.ExecuteParam(
                                PrepareInternalTemplateTask.this.internalTemplateVmMoId,
                                TimeSpan.fromSeconds(10),
                                true);
                    }
                },
                null,
                null);

        return actionLink;
    }

    /**
     * The action is created with the template name. The moid is supplied by the pre-action, once
     * the clone exists.
     */
    private ActionLink constructActionLinkForPowerOn() {
        PowerOnVmAction powerOnAction = new PowerOnVmAction(this, vcConnection, this.internalTemplateName, false, this.rpMoid);

        final ActionLink actionLink = new ActionLink(powerOnAction,
                new PreActionExecute() {
                    @Override
                    public ActionInParam invoke()
                            throws CPException {
                        return new PowerOnVmAction.ExecuteParam(internalTemplateVmMoId);
                    }
                },
                null,
                null);

        return actionLink;
    }

    /**
     * Waits for the internal template's guest. The parameter type comes from
     * WaitForInternalVmAction and carries both the moid and the name.
     */
    private ActionLink constructActionLinkForWaitForTemplate() {
        WaitForInternalTemplateAction waitIT = new WaitForInternalTemplateAction(this, vcConnection, this.rpMoid);

        final ActionLink actionLink = new ActionLink(waitIT,
                new PreActionExecute() {
                    @Override
                    public ActionInParam invoke() throws CPException {
                        return new WaitForInternalVmAction.ExecuteParam(
                                internalTemplateVmMoId,
                                internalTemplateName);
                    }
                },
                null,
                null);

        return actionLink;
    }

    /**
     * Takes a snapshot named and described "internal-template-snapshot". The post-callback stores
     * its moid for getInternalTemaplateSnapshotMoId.
     */
    private ActionLink constructActionLinkForSnapshotCreation() throws CPException {
        final CreateSnapshotAction createSnapshotAction = new CreateSnapshotAction(
                this,
                vcConnection,
                "internal-template-snapshot",
                "internal-template-snapshot",
                this.rpMoid);

        ActionLink actionLink = new ActionLink (createSnapshotAction,
            new PreActionExecute() {
                @Override
                public ActionInParam invoke() throws CPException {
                    return new CreateSnapshotAction.ExecuteParam(internalTemplateVmMoId);
                }
            },
            new PostActionExecute() {
                @Override
                public void invoke(Action inheritAction) throws CPException {
                    CreateSnapshotAction effectiveAction =
                            (CreateSnapshotAction) createSnapshotAction.getEffectiveAction(inheritAction) ;
                    // Populate the snapshot moid of the internal template
                    PrepareInternalTemplateTask.this.internalTemplateSnapshotmMoId = effectiveAction.getResultSnapshotMoId();
                }
            },
            null);

        return actionLink;
    }

    /**
     * Reconfigures matching replicas for the new template. build adds it only when the VC feature
     * set does not support disabling methods.
     */
    private ActionLink constructReconfigMatchingReplicaForNewIT() {
        ReconfigReplicaForITAction reconfigReplicaForITAction =
                new ReconfigReplicaForITAction(this,
                        vcConnection, this.rpMoid);

        ActionLink actionLink = new ActionLink (reconfigReplicaForITAction,
            new PreActionExecute() {
                @Override
                public ActionInParam invoke() throws CPException {
                    return new ReconfigReplicaForITAction.ExecuteParam(
                            internalTemplateVmMoId);
                } // prepareParams
            },
            null,
            null);

        return actionLink;
    }

    /**
     * Looks up the internal template folder by its configured name, scoped to the resource pool.
     * Returns null when there is no such folder.
     */
    private String getInternalTemplateFolderMoId() throws CPException {
        CPFolder folder = vcConnection.getFolderForRPByName(Util.getInternalTemplateFolderName(), this.rpMoid);
        return (folder != null)? folder.getMoid() : null;
    }

    /**
     * Returns 0 for non-sysprep customization without querying VC. Sysprep sets 0x80, and 0x800 is
     * added when sysprep domain join is enabled. The integer stored on the master snapshot is then
     * OR-ed in. Example: 0x880 (2176) with a stored "1" gives 2177. If the read or the parse
     * fails, only the base bits are returned.
     */
    private int getAgentCustomizationFlags() {
        int flags = 0;
        if (isSysprep) {
            flags |= 0x80; // sysprep customization

            if (isSysprepDomainJoinEnabled) {
                flags |= 0x800; // sysprep domain join
            }
        }

        if (0 != flags) {
            String strFlags = null;
            try {
                // get salted flags from vc snapshot
                strFlags = vcConnection.getSingleProperty(
                        this.masterVmSnapshotMoId,
                        MoType.SNAPSHOT,
                        VcConstants.ExtraConfigKey.GUESTINFO_AGENT_CUSTOMIZATION_FLAGS.getExtraConfigValueProperty(),
                        String.class);
                // A null or non-numeric property makes Integer.valueOf throw
                // NumberFormatException, which is logged and leaves the flags unchanged.
                flags |= Integer.valueOf(strFlags);
            } catch (Exception e) {
                if (e instanceof NumberFormatException) {
                    log.warn("Invalid agent customization flag \"{}\" found at snapshot {}",
                            new Object[] {strFlags, this.masterVmSnapshotMoId, e});
                } else if (!(e instanceof CPVcUnexpectedResultException)) {
                    log.warn("Failed to get agent customization flags from snapshot {}",
                            new Object[] {this.masterVmSnapshotMoId, e});
                }
            }
        }

        return flags;
    }

    /**
     * Removes dynamic DirectPath devices from the clone. As with the vGPU link, the moid is
     * resolved when the action starts.
     */
    private ActionLink constructActionLinkDynamicDirectPathDevice() throws CPException {
        RemoveDynamicDirectPathDeviceAction removePassthruAction = new RemoveDynamicDirectPathDeviceAction(this, vcConnection, this.rpMoid);

        ActionLink actionLink = new ActionLink (removePassthruAction,
            new PreActionExecute() {
                @Override
                public ActionInParam invoke() throws CPException {

                    return new RemoveDynamicDirectPathDeviceAction.ExecuteParam(internalTemplateVmMoId);
                }
            },
            null,
            null);

        return actionLink;
    }

    /**
     * Validates VC version support first, then returns either the debug-change links for an
     * existing VM or the full creation sequence. In that sequence, every link after the clone
     * depends on the clone's post-callback, the extra-config link depends on the AD link before
     * it, and protection follows the snapshot.
     */
    @Override
    public List<ActionLink> build(VcVersion version) throws CPException {
        version.validateVersionSupport();

        List<ActionLink> links = new ArrayList<ActionLink>();

        // An existing VM only gets its debug state and method protection changed, through
        // ChangeDebugStateAndDisableMethods. No clone, AD or snapshot links are added.
        if (this.debugSetting.getVm() != null) {
            if (log.isDebugEnabled()) {
                log.debug("Change debug state for existing Internal Template VM: " + this.debugSetting.getVm().getMoid()
                        + " from " + this.debugSetting.getVm().getDebugState()
                        + " to: " + this.debugSetting.getEffectiveInput());
            }

            ChangeDebugStateAndDisableMethods debugUtil =
                    new ChangeDebugStateAndDisableMethods(
                            this,
                            vcConnection,
                            debugSetting,
                            this.rpMoid);
            links.addAll(debugUtil.build(vcConnection.getVcVersion()));
        } else {
            log.info("Creating new Instant Clone Internal Template {} VM named {} with {} customization",
                    new Object[] {isLinuxVm ? "Linux" : "Windows", internalTemplateName,
                            isSysprep ? "SysPrep" : "ClonePrep"});

            if (log.isDebugEnabled()) {
                log.debug("Create a new Internal Template. "
                        + (VcConstants.INTERNAL_VM_DEBUG_STATE.NA.equals(this.debugSetting.getEffectiveInput()) ? "Will not set debug state to "
                        : "Set debug state to ")
                        + this.debugSetting.getEffectiveInput());
            }

            // Must come first: all later pre-actions read internalTemplateVmMoId, which this
            // link's post-callback sets.
            links.add(constructActionLinkForCreateLinkClone());
            // Remove any vgpu devices present on cloned VM
            links.add(constructActionLinkForRemovePassthruDevice());
            // Remove any dynamic directPath devices present on cloned VM
            links.add(constructActionLinkDynamicDirectPathDevice());

            // AD account links are used only for in-band AD without sysprep. The constructor
            // already asserted adConnSpec for the in-band new-VM path.
            if (!ClonePrepContext.get().isOutOfBandAdOperation() && !isSysprep) {
                if (StringUtils.isNotEmpty(primeSpec.itMachineName)) {
                    links.add(constructActionLinkForResetAdAcct(primeSpec.adConnSpec));
                } else {
                    links.add(constructActionLinkForAddAdAcct(primeSpec.adConnSpec));
                }

                // Add this action for AD enabled internal template
                // before power on
                links.add(constructActionLinkForAddConnectedADControllerInfo());
            }

            // The VM is booted and waited on only when a domain join is needed and the connection
            // is not simulated.
            if (this.needDomainJoin && !vcConnection.isSimulated()) {
                // power on, and wait for the guest customization to finish
                links.add(constructActionLinkForPowerOn());
                links.add(constructActionLinkForWaitForTemplate());
            }

            //create snapshot after waiting for template is complete
            links.add(constructActionLinkForSnapshotCreation());

            // Methods are enabled only when the effective debug input is ON. NA and every other
            // value disable them.
            boolean enableMethods = debugSetting.getEffectiveInput() == VcConstants.INTERNAL_VM_DEBUG_STATE.ON ?
                    true
                    :
                    false;
            // protect Vm and enable or disable methods after the snapshot is created
            links.add(constructProtectVmActionForNewVm(enableMethods));

            // reconfig replicas for the new internal template when disabling methods is not supported
            if (!Feature.DISABLE_METHODS.isSupported(vcConnection.getFeatureSet())) {
                links.add(constructReconfigMatchingReplicaForNewIT());
            }
        }

        return links;
    }
}
