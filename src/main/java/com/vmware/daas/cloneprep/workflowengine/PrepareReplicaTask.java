package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.CreateCloneAction;
import com.vmware.daas.cloneprep.action.CreateSnapshotAction;
import com.vmware.daas.cloneprep.action.CustomizeVmAction;
import com.vmware.daas.cloneprep.action.EnableCBRCAction;
import com.vmware.daas.cloneprep.action.NoOpAction;
import com.vmware.daas.cloneprep.action.PowerOnVmAction;
import com.vmware.daas.cloneprep.action.ReconfigureCBRCDigestAction;
import com.vmware.daas.cloneprep.action.RemoveVtpmDeviceAction;
import com.vmware.daas.cloneprep.action.ToggleProtectEntityAction;
import com.vmware.daas.cloneprep.action.UpdateExtraConfigAction;
import com.vmware.daas.cloneprep.action.WaitForInternalVmAction;
import com.vmware.daas.cloneprep.action.WaitForPowerOffVmAction;
import com.vmware.daas.cloneprep.action.WaitForReplicaVmAction;
import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.ClonePrepContext;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PostActionExecute;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.progress.ProgressUpdateable;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.SysprepUtil;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupUtil;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.ComputeOverrideSpec;
import com.vmware.daas.cloneprep.service.Feature;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.SnapshotTree;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.vcsubsystem.VirtualDisk;
import com.vmware.daas.vimclient.VcVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * PrepareReplicaTask encapsulates a task that prepares a Replica VM in VC.
 *
 * PrepareReplicaTask consists of two main responsibilities:
 * 1. Prepare a replica for instant cloning if it's not been prepared yet.
 * 2. Set the replica VM to the right state (ON/OFF) based on the user's debug
 *    state input.
 *
 * PrepareReplicaTask prepares a replica VM for instant cloning by performing
 * the following actions:
 * 1. Create a new replica clone VM under the Replica resource pool
 * 2. Mark the clone VM as a replica through its extraconfig
 * 3. Power on the clone VM and wait for the customization state to reach 'success'
 * 4. Take a VM snapshot for the clone VM as the final instant clone snapshot
 * 5. Update the final snapshot MoId if the replica exists already
 *
 * It may perform these additional actions for a replica VM:
 * 1.a Enable CBRC for the replica VM, if CBRC flag is enabled
 * 1.b reconfigure CBRC Digest (ReconfigureCBRCDigestAction) unless the replica
 *    is configured to fail on CBRC MONF
 *
 * For a new replica, the debug state is set from the user's debug state input.
 * If the replica has been prepared for instant cloning already, and the replica's debug state
 * does not match the user's debug input, we will update its debug state to the user's debug setting
 *
 * PrepareReplicaTask can also be constructed with an existing replica VM moid, if replica VM exists already
 * In this case, it will only update its debug state, priming tag and CBRC digest, if needed
 */
public class PrepareReplicaTask extends Task implements ProgressUpdateable, ActionListGenerator {

	private static final CPLogger logger = new CPLogger(PrepareInternalTemplateTask.class);

	private IVcConnection vcConnection;
	private final InternalVmViewGenerator.ProposedInternalVmView.ProposedInternalVmSpec replicaSpec;
	private ResourcePrimingSpec primeSpec;
	private final boolean tagAsPrimed;
	private String sourceVmMoId;
	private String sourceVmSnapshotMoId;
	private String replicaVmMoId;
	// There may be cases where we don't create a new replica VM but reuse existing one
	private CPVirtualMachine replicaVm;
	private String replicaVmSnapshotMoId;
	private String rpMoid;
	private ComputeOverrideSpec overrideSpec;
	private String replicaVmName;
	private DebugSettingHelper debugSetting;
	// Flags to indicate if we need to create a new replica or not
	private boolean createNewReplica;
	// Flag to indicate if replica VM is MONF
	private boolean replicaMONF;
	// Flag to indicate whether we are doing simple sysprep
	private boolean isSysprep;
	// Flag to indicate if domain join during sysprep is enabled
	private boolean isSysprepDomainJoinEnabled;

	public PrepareReplicaTask(Request request, IVcConnection vcConnection,
			ResourcePrimingSpec primeSpec,
			InternalVmViewGenerator.ProposedInternalVmView.ProposedInternalVmSpec replicaSpec,
			ComputeOverrideSpec computeOride,
			DebugSettingHelper debugSetting) throws CPException {

		super(request);
		Assert.notNull(this.requestId, "Request Id is null");
		Assert.notNull(replicaSpec, "ProposedInternalVmSpec for replica is null");
		Assert.notNull(primeSpec, "PrimeSpec is null");
		Assert.notNull(primeSpec.cloneDiskSpecs, "ProvisioningDiskSpec is null");
		Assert.notNull(primeSpec.computeSpec, "ComputSpec is null");
		Assert.notNull(primeSpec.computeSpec.resourcePoolMoId, "ResourcePoolMoId is null");
		Assert.notNull(vcConnection, "vcConnection is null");

		this.vcConnection = vcConnection;
		this.primeSpec = primeSpec;
		this.replicaSpec = replicaSpec;
		this.rpMoid = primeSpec.computeSpec.resourcePoolMoId;
		this.overrideSpec = computeOride; // copy the customized compute override spec to the task.
		Assert.notNull(debugSetting, "debugSetting is null");
		Assert.notNull(debugSetting.getEffectiveInput(), "debugSetting effectiveInput is null");
		this.debugSetting = debugSetting;
		this.isSysprep = SysprepUtil.isSysprepCustomization(primeSpec.masterVmSpec);
		this.isSysprepDomainJoinEnabled = SysprepUtil.isSysprepDomainJoinEnabled(primeSpec.guestCustSpec);

		InternalVmViewGenerator.ProposedInternalVmView.InternalVmModificationSpec replicaModSpec = replicaSpec.modSpec;
		Assert.notNull(replicaModSpec, "Proposed link is missing Replica modification spec");
		this.replicaVmMoId = replicaModSpec.getVmMoid();
		// The Replica VM may not have been created yet.
		this.createNewReplica = this.replicaVmMoId == null;
		InternalVmViewGenerator.PRIME_BEHAVIOR needPriming = replicaModSpec.getDoPrime();
		// Only PRIME tags the replica; any other priming behavior leaves the CP_PRIMED key alone.
		this.tagAsPrimed = needPriming == InternalVmViewGenerator.PRIME_BEHAVIOR.PRIME;

		VcVersion version = this.vcConnection.getVcVersion();
		// build() runs from the constructor and reads createNewReplica, tagAsPrimed, isSysprep,
		// isSysprepDomainJoinEnabled, rpMoid and debugSetting, so every one of those fields must
		// be assigned above this line.
		addActionLinks(this.build(version));
		TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
		// Total shares are summed over the links just added, so this has to follow addActionLinks;
		// the NoOp link in build() keeps the list from ever being empty.
		taskDo.setTotalShares(Util.getTotalShares(getActions()));
		setTaskState(taskDo);
	}

	/***************************************************************************************************************************
	 * *************************************** Actions to be built **************************************************************
	 ***************************************************************************************************************************
	 */
	// Create NoOp Action
	private ActionLink constructNoOpAction() {
		return NoOpAction.constructSimpleNoOpAction(this);
	}

	// Create a protectReplicaVmAction
	private ActionLink constructProtectForNewReplicaVmAction(boolean enable) {
		String[] disabledMethods = VcConstants.PROTECT_REPLICA_VM_DISABLED_METHODS;

		ToggleProtectEntityAction protectVmAction = new ToggleProtectEntityAction(
				this, vcConnection, MoType.VIRTUAL_MACHINE, enable, disabledMethods, this.rpMoid);

		ActionLink actionLink = new ActionLink(protectVmAction,
				new PreActionExecute() {

					@Override
					public ActionInParam invoke() throws CPException {
						// replicaVmMoId is read at execution time, after the clone post-execute
						// has set it.
						return new ToggleProtectEntityAction.ExecuteParam(
								replicaVmMoId, TimeSpan.fromSeconds(10), true);
					}
				}, null, null);

		return actionLink;
	}

	//creates an ActionLink to Toggle protection for VM, can either be used to disable or enable
	private ActionLink constructActionLinkForVmReconfigEnablement(CPVirtualMachine vm, boolean enable, int waitTimeInSec) {
		Assert.notNull(vm, "Vm passed is null");
		ToggleProtectEntityAction unprotectVmAction = new ToggleProtectEntityAction(this, vcConnection,
				MoType.VIRTUAL_MACHINE, enable, VcConstants.PROTECT_REPLICA_VM_DISABLED_METHODS, this.rpMoid);

		ActionLink actionLink = new ActionLink(
				unprotectVmAction,
				new PreActionExecute() {

					@Override
					public ActionInParam invoke() throws CPException {
						return new ToggleProtectEntityAction.ExecuteParam(vm.getMoid(), TimeSpan.fromSeconds(waitTimeInSec));
					}
				}, null, null);

		return actionLink;

	}

	// create a UpdateExtraConfigAction
	private ActionLink constructActionLinkForExtraConfig(
			final VcConstants.ExtraConfigKey key,
			final String value) throws CPException {
		UpdateExtraConfigAction updateReplicaExtraConfigAction =
				new UpdateExtraConfigAction(this, vcConnection, this.rpMoid);
		ActionLink actionLink = new ActionLink(
				updateReplicaExtraConfigAction,
				new PreActionExecute() {

					@Override
					public ActionInParam invoke() throws CPException {
						Map<VcConstants.ExtraConfigKey, String> xconfigToAdd = new HashMap<>();
						xconfigToAdd.put(key, value);
						// replicaVm is read when the action runs, not when the link is built; for
						// a new replica it is only set by the clone link's post-execute, so
						// extra-config links must be placed after the clone link.
						return new UpdateExtraConfigAction.ExecuteParam(replicaVm, xconfigToAdd, null);
					}
				}, null, null);
		return actionLink;
	}

	private ActionLink constructActionLinkForUpdateCbrcDigestAlgoType() throws CPException {
		UpdateExtraConfigAction updateReplicaExtraConfigAction =
				new UpdateExtraConfigAction(this, vcConnection, this.rpMoid);
		ActionLink actionLink = new ActionLink(
				updateReplicaExtraConfigAction,
				new PreActionExecute() {

					@Override
					public ActionInParam invoke() throws CPException {
						Map<VcConstants.ExtraConfigKey, String> xconfigToAdd = new HashMap<>();
						// This reads the digest type that the EnableCBRC post-execute wrote into
						// replicaVm, so this link must follow the EnableCBRC link.
						xconfigToAdd.put(VcConstants.ExtraConfigKey.GUESTINFO_DIGEST_ALGO_TYPE, replicaVm.getDigestAlgoType().toString());
						return new UpdateExtraConfigAction.ExecuteParam(replicaVm, xconfigToAdd, null);
					}
				}, null, null);
		return actionLink;
	}

	// Create a CreateCloneAction for creating a VM clone for a replica.
	private ActionLink constructActionLinkForReplicaVmCreation(
			final InternalVmViewGenerator.ProposedInternalVmView.InternalVmPlacementSpec placementSpec) throws CPException {
		Assert.notNull(placementSpec, "Replica VM placement spec is null");

		Assert.that(StringUtils.isNotEmpty(replicaVmName), "Replica Vm Proposed Name is missing.", new Object[0]);
		final String datastoreMoId = placementSpec.getDatastoreMoid();
		Assert.notNull(datastoreMoId, "Replica Vm datastore MoId is missing.");
		Assert.notNull(primeSpec.computeSpec, "ComputSpec is null");
		final String resourcePoolMoId = primeSpec.computeSpec.resourcePoolMoId;
		Assert.notNull(resourcePoolMoId, "ResourcePoolMoId is null");

		final String replicaProfileId = primeSpec.replicaProfileId;
		Map<String, Set<String>> nicNetworkMoIdsMap = Util.getNicNetworkMoIdsMap(primeSpec.networkSpecs);
		final CreateCloneAction cloneReplicaVmAction = new CreateCloneAction(
				this, vcConnection,
				this.replicaVmName, // name
				datastoreMoId, resourcePoolMoId,
				null, // hostMoId
				VirtualDisk.RelocateDiskMoveOptions.moveAllDiskBackingsAndDisallowSharing,
				null, // moveDiskModels
				-1, // fullInstanceCloneDiskIndexToEagerCopy
				replicaProfileId, // storageProfileIdForVmHome
				replicaProfileId, // storageProfileIdForDisks
				// compute customization
				overrideSpec == null ? null : overrideSpec.numCPU,
				overrideSpec == null ? null : overrideSpec.memoryInMB,
				overrideSpec == null
						|| overrideSpec.coresPerSocket <= 0
						? null : overrideSpec.coresPerSocket,
				nicNetworkMoIdsMap);

		ActionLink actionLink = new ActionLink(
				cloneReplicaVmAction,
				new PreActionExecute() {

					@Override
					public ActionInParam invoke() throws CPException {
						Map<VcConstants.ExtraConfigKey, String> xconfig = VcUtil.seedClonePrepExtraConfig();
						// The clone extraconfig
						xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_IT, "0");
						// GUESTINFO_REPLICA "1" with GUESTINFO_IT "0" marks the clone as a replica
						// rather than an internal template; the error fields are cleared.
						xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_REPLICA, "1");
						xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_IT_ERROR_CATEGORY, "");
						xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_IT_ERROR_CODE, "");
						xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_IT_ERROR_DESCRIPTION, "");

						InternalVmLookupUtil.MasterVmProperties masterProps = InternalVmLookupUtil.getMasterVmProperties(
								vcConnection,
								InternalVmLookupUtil.fromPrimingSpec(primeSpec),
								InternalVmType.REPLICA);
						xconfig.put(VcConstants.ExtraConfigKey.CP_MASTER_META_DATA, masterProps.flattenBasic());
						xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_HOSTNAME, "");
						xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_MACHINE_PW, "");
						xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_MACHINE_PW_CHKSUM, "");
						xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_SHUTDOWN_CLEANUP, "");
						// Record the uuid of the internal template the replica is cloned from
						CPVirtualMachine internalTemplate = vcConnection.getVirtualMachineByMoid(sourceVmMoId);
						// sourceVmMoId and sourceVmSnapshotMoId are read only at execution time,
						// so the setters may be called after construction but must be called
						// before the task runs.
						xconfig.put(VcConstants.ExtraConfigKey.CP_INTERNAL_TEMPLATE_UUID, internalTemplate.getInstanceUuid());
						// The customization state starts as pending; the WaitForReplica links
						// later wait for it to become customizationBegin or success.
						xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_REPLICA_CUSTOMIZE_STATE,
								VcConstants.GUEST_CUSTOMIZATION_STATE.pending.name());
						xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_IT_CUSTOMIZE_STATE, "");

						// Add the debug value unless it is NA
						if (debugSetting.getEffectiveInput() != VcConstants.INTERNAL_VM_DEBUG_STATE.NA) {
							xconfig.put(VcConstants.ExtraConfigKey.INTERNAL_VM_DEBUG_STATE,
								debugSetting.getEffectiveInput().name());
						}
						// add a inherited name from the replicaVmName
						String cloneUuid = replicaVmName.replace(Util.getReplicaVmPrefix(), "");
						xconfig.put(VcConstants.ExtraConfigKey.CP_CLONE_UUID, cloneUuid);
						// putAll runs last, so a replica advanced-config entry overrides any
						// seeded or fixed value under the same key.
						if (primeSpec.advancedConfig != null) {
							Map<VcConstants.ExtraConfigKey, String> replicaXConfig =
									Util.toExtraConfigsForReplica(primeSpec.advancedConfig.configMap);
							xconfig.putAll(replicaXConfig);
						}
						return new CreateCloneAction.ExecuteParam(
								sourceVmMoId, sourceVmSnapshotMoId,
								getInternalVmFolderMoId(Util.getReplicaVmFolderName()),
								xconfig);
					}
				},
				new PostActionExecute() {
					@Override
					public void invoke(Action inheritAction) throws CPException {
						CreateCloneAction effectiveAction = (CreateCloneAction) cloneReplicaVmAction
								.getEffectiveAction(inheritAction);

						// Later links (vTPM removal, power-on, waits, snapshot) read replicaVmMoId
						// and replicaVm lazily and depend on these assignments.
						replicaVmMoId = effectiveAction.getResultCloneVmMoId();
						replicaVm = vcConnection.getVirtualMachineByMoid(replicaVmMoId);
					}
				}, null);
		return actionLink;
	}

	// Create an EnableCBRCAction for enabling CBRC for a replica VM.
	private ActionLink constructActionLinkForEnableCBRC(boolean failReplicaOnCbrcMonf) {
		final EnableCBRCAction enableCbrcAction = new EnableCBRCAction(
				this, vcConnection, this.rpMoid, failReplicaOnCbrcMonf);

		ActionLink actionLink = new ActionLink(
				enableCbrcAction,
				new PreActionExecute() {
					@Override
					public ActionInParam invoke() throws CPException {
						// A replica with no digest type counts as 0. A recompute is requested only
						// when the host uses CBRC_V2 and the replica's type differs from it.
						long replicaDigestAlgoType = replicaVm.getDigestAlgoType() != null
								? replicaVm.getDigestAlgoType().longValue()
								: 0;
						long hostDigestAlgoType = vcConnection
								.getHostByMoid(replicaVm.getHost())
								.getDigestAlgoType();
						boolean recompute = (hostDigestAlgoType == VcConstants.DigestAlgoType.CBRC_V2.getDigestAlgoType())
								&& (replicaDigestAlgoType != hostDigestAlgoType);
						return new EnableCBRCAction.ExecuteParam(replicaVm.getMoid(), recompute);
					}
				},
				new PostActionExecute() {
					@Override
					public void invoke(Action inheritAction) throws CPException {
						EnableCBRCAction effectiveAction = (EnableCBRCAction) enableCbrcAction
								.getEffectiveAction(inheritAction);

						logger.debug("Refresh vm {} now after CBRC cache loaded/reloaded.", replicaVm.getMoid());
						// We don't need to refresh this CPVirtualMachine again, just need to flush
						// the updated digestAlgoType into replicaVm.
						long hostDigestAlgoType = vcConnection
								.getHostByMoid(replicaVm.getHost())
								.getDigestAlgoType();
						// Stores the host's digest type so the following UpdateExtraConfig link
						// writes the value now in effect; the long is narrowed to int.
						replicaVm.setDigestAlgoType((int) hostDigestAlgoType);
						// ReconfigureCBRCDigest reads replicaMONF in its own pre-execute, so it
						// must come after this link.
						replicaMONF = effectiveAction.isReplicaMONF();
					}
				}, null);
		return actionLink;
	}

	// Create an ReconfigureCBRCDigestAction for reconfigure CBRCDigest for a replica VM.
	private ActionLink constructActionLinkForReconfigureCBRCDigest() {
		final ReconfigureCBRCDigestAction reconfigureCbrcDigestAction = new ReconfigureCBRCDigestAction(
				this, vcConnection, this.rpMoid);

		ActionLink actionLink = new ActionLink(
				reconfigureCbrcDigestAction,
				new PreActionExecute() {
					@Override
					public ActionInParam invoke() throws CPException {
						return new ReconfigureCBRCDigestAction.ExecuteParam(replicaVm.getMoid(), replicaMONF);
					}
				}, null, null);
		return actionLink;
	}

	// Create an RemoveVtpmDeviceAction for remove vTPM device of a replica VM.
	private ActionLink constructActionLinkForRemoveVtpmDevice() throws CPException {
		RemoveVtpmDeviceAction removeVtpmDeviceAction = new RemoveVtpmDeviceAction(
				this, vcConnection, this.rpMoid);

		ActionLink actionLink = new ActionLink(
				removeVtpmDeviceAction,
				new PreActionExecute() {
					@Override
					public ActionInParam invoke() throws CPException {
						return new RemoveVtpmDeviceAction.ExecuteParam(replicaVmMoId);
					}
				}, null, null);
		return actionLink;
	}

	// create a PowerOnVmAction for powering on the replica VM
	private ActionLink constructActionLinkForPowerOnReplica() {
		PowerOnVmAction powerOnAction = new PowerOnVmAction(this, vcConnection, this.replicaVmName, false, this.rpMoid);
		ActionLink actionLink = new ActionLink(
				powerOnAction,
				new PreActionExecute() {

					@Override
					public ActionInParam invoke() throws CPException {
						return new PowerOnVmAction.ExecuteParam(replicaVmMoId);
					}
				}, null, null);
		return actionLink;
	}

	// create a WaitForReplicaVmAction for waiting on the Replica VM customization state
	private ActionLink constructActionLinkForWaitForReplica(VcConstants.GUEST_CUSTOMIZATION_STATE custEndState) {
		WaitForReplicaVmAction waitIT = new WaitForReplicaVmAction(this, vcConnection, this.rpMoid, custEndState);

		ActionLink actionLink = new ActionLink(
				waitIT,
				new PreActionExecute() {
					@Override
					public ActionInParam invoke() throws CPException {
						return new WaitForInternalVmAction.ExecuteParam(replicaVmMoId, replicaVmName);
					}
				}, null, null);
		return actionLink;
	}

	// create a WaitForPowerOfVmAction for waiting on the Replica VM power off
	private ActionLink constructActionLinkForWaitForPowerOff() {

		TimeSpan tsPowerOff = (TimeSpan) ConfigManager.getProperty(NamedConfigKey.REPLICA_VM_SYSPREP_CUSTOMIZATION_TIMEOUT);
		WaitForPowerOffVmAction waitPowerOff = new WaitForPowerOffVmAction(this, vcConnection,
				this.rpMoid, VcConstants.VM_TYPE.Replica, tsPowerOff.getSeconds(), 150);

		ActionLink actionLink = new ActionLink(
				waitPowerOff,
				new PreActionExecute() {
					@Override
					public ActionInParam invoke() throws CPException {
						return new WaitForPowerOffVmAction.ExecuteParam(replicaVmMoId, replicaVmName);
					}
				}, null, null);
		return actionLink;
	}

	// create a CustomizeVmAction for customizing the Replica VM based on the customSpec
	private ActionLink constructActionLinkForCustomizingVm(String specName) {
		CustomizeVmAction customizeVmAction = new CustomizeVmAction(this, vcConnection, this.rpMoid, specName);

		ActionLink actionLink = new ActionLink(
			customizeVmAction,
			new PreActionExecute() {

				@Override
				public ActionInParam invoke() throws CPException {
					return new CustomizeVmAction.ExecuteParam(
						replicaVmMoId);
				}
			}, null, null);

		return actionLink;
	}

	// Create a CreateSnapshotAction for replica snapshot
	private ActionLink constructActionLinkForReplicaSnapshotCreation() throws CPException {
		CreateSnapshotAction createSnapshotAction =
				new CreateSnapshotAction(
						this, vcConnection,
						"replicaVm-snapshot",
						"replicaVm-snapshot",
						this.rpMoid);

		ActionLink actionLink = new ActionLink(
			createSnapshotAction,
			new PreActionExecute() {

				@Override
				public ActionInParam invoke() throws CPException {
					return new CreateSnapshotAction.ExecuteParam(replicaVmMoId);
				}
			},
			new PostActionExecute() {

				@Override
				public void invoke(Action inheritAction) throws CPException {
					CreateSnapshotAction effectiveAction =
							(CreateSnapshotAction) createSnapshotAction
							.getEffectiveAction(inheritAction);

					replicaVmSnapshotMoId = effectiveAction.getResultSnapshotMoId();
				}
			}, null);

		return actionLink;
	}

	/***************************************************************************************************************************
	 * *************************************** Helper Functions **************************************************************
	 ***************************************************************************************************************************
	 */
	// gets the moid of the folder with name folderName
	private String getInternalVmFolderMoId(final String folderName) throws CPException {
		CPFolder folder = vcConnection.getFolderForRPByName(folderName, rpMoid);
		return folder != null ? folder.getMoid() : null;
	}

	/**
	 * For a new replica this is null until the clone action has run.
	 */
	public CPVirtualMachine getResultingReplicaVm() {
		return this.replicaVm;
	}

	public String getResultingSnapshotMoId() {
		return this.replicaVmSnapshotMoId;
	}

	public void setSourceVmMoId(String moid) {
		this.sourceVmMoId = moid;
	}

	public void setSourceVmSnapshotMoId(String moid) {
		this.sourceVmSnapshotMoId = moid;
	}


	// Enables CBRC for the vm if needed.
	private void enableCbrcIfNeeded(List<ActionLink> links) throws CPException {
		if (primeSpec.computeSpec.enableCBRC && Feature.CBRC.isSupported(vcConnection.getFeatureSet())) {
			boolean failReplicaOnCbrcMonf = Util.isAdvancedConfigEnabled(
					primeSpec.advancedConfig,
					"cloneprep.replica.cbrc.monf.fail");
			links.add(constructActionLinkForEnableCBRC(failReplicaOnCbrcMonf));
			links.add(constructActionLinkForUpdateCbrcDigestAlgoType());
			// With the MONF-fail flag set, the digest is enabled and recorded but not
			// reconfigured.
			if (!failReplicaOnCbrcMonf) {
				// Add ReconfigureCBRCDigestAction unless the replica should fail on MONF
				links.add(constructActionLinkForReconfigureCBRCDigest());
			}
		}
	}

	/**
	 * The non-domain-join flow: wait for customizationBegin, mark the state customizingSysprep,
	 * apply the spec, power on again, wait for power-off within the configured timeout, then write
	 * success. With domain join, the only step is waiting for success.
	 */
	private void initiateReplicaSysprepCustomization(List<ActionLink> links) throws CPException {
		// add ActionLinks to handle customization of replicaVm with the sysprep spec
		// with domain join enabled, only wait for the customization to succeed
		if (isSysprepDomainJoinEnabled) {
			logger.info("Building replica VM {} for SysPrep domain join", replicaVmName);
			links.add(constructActionLinkForWaitForReplica(VcConstants.GUEST_CUSTOMIZATION_STATE.success));
			return;
		}
		links.add(constructActionLinkForWaitForReplica(VcConstants.GUEST_CUSTOMIZATION_STATE.customizationBegin));
		// Update customization state extra config to 'customizingSysprep' to signal customization of the replicaVM
		links.add(constructActionLinkForExtraConfig(
				VcConstants.ExtraConfigKey.GUESTINFO_REPLICA_CUSTOMIZE_STATE
				, VcConstants.GUEST_CUSTOMIZATION_STATE.customizingSysprep.name()));
		// create actionLink for customizing the replicaVM with the masterVm sysprep spec
		links.add(constructActionLinkForCustomizingVm(primeSpec.masterVmSpec.customizationSpecName));
		// power on the replicaVm after customization action initiated
		links.add(constructActionLinkForPowerOnReplica());
		// add actionLink to wait for specified timeout post sysprep customization is initiated
		links.add(constructActionLinkForWaitForPowerOff());
		//set the customization extraconfig state to 'success'
		links.add(constructActionLinkForExtraConfig(
				VcConstants.ExtraConfigKey.GUESTINFO_REPLICA_CUSTOMIZE_STATE,
				VcConstants.GUEST_CUSTOMIZATION_STATE.success.name()));
	}

	@Override
	public List<ActionLink> build(VcVersion version) throws CPException {
		version.validateVersionSupport();

		List<ActionLink> links = new ArrayList<>();

		if (this.createNewReplica) {
			// If we are creating a new replica, then we need to follow the entire prepare replica
			// workflow.
			this.replicaVmName = Util.generateNameByPrefix(Util.getReplicaVmPrefix());
			logger.info("Creating a new Instant Clone Replica VM named {} with {} customization",
					replicaVmName, isSysprep ? "SysPrep" : "ClonePrep");
			if (logger.isDebugEnabled()) {
				logger.debug("Create a new replica. "
						+ (VcConstants.INTERNAL_VM_DEBUG_STATE.NA.equals(debugSetting.getEffectiveInput())
								? "Will not change debug state to " : "Set debug state to ")
						+ debugSetting.getEffectiveInput());
			}
			// Create replica clone VM
			links.add(constructActionLinkForReplicaVmCreation(this.replicaSpec.placementSpec));
			// Remove vtpm device for replica VM
			links.add(constructActionLinkForRemoveVtpmDevice());
			// On a simulated connection, no power-on or customization wait is added; CBRC,
			// snapshot, priming and protection links still are.
			if(!vcConnection.isSimulated()) {
				// add replicaVm powerOn actionLink
				links.add(constructActionLinkForPowerOnReplica());
				// Add sysprep or clonePrep specific ActionLinks for replicaVm
				if (isSysprep) {
					initiateReplicaSysprepCustomization(links);
				} else {
					links.add(constructActionLinkForWaitForReplica(VcConstants.GUEST_CUSTOMIZATION_STATE.success));
				}
			}
			// We may also need to enable CBRC on it afterwards.
			enableCbrcIfNeeded(links);
			// The snapshot follows customization and CBRC so that it captures the finished state;
			// its moid becomes getResultingSnapshotMoId().
			links.add(constructActionLinkForReplicaSnapshotCreation());
			// The primed tag is written after the snapshot, so the tag is not inside the snapshot.
			if (this.tagAsPrimed) {
				links.add(constructActionLinkForExtraConfig(VcConstants.ExtraConfigKey.CP_PRIMED,
					ClonePrepContext.get().getClonePrepUuid()));
			}

			// depend on debugState, decide if we want to protect the new replica
			boolean enableMethods = debugSetting.getEffectiveInput() == VcConstants.INTERNAL_VM_DEBUG_STATE.ON;
			links.add(constructProtectForNewReplicaVmAction(enableMethods));
		} else {
			// For an existing replica, replicaVm is fixed here at construction; a moid that no
			// longer resolves fails the task.
			this.replicaVm = vcConnection.getVirtualMachineByMoid(this.replicaVmMoId);
			if (this.replicaVm == null) {
				throw new CPException("Failed to retrieve Replica VM with moid: " + replicaVmMoId);
			}
			DebugSettingHelper debugHelper = new DebugSettingHelper(debugSetting.getEffectiveInput(), replicaVm);
			this.replicaVmName = this.replicaVm.getName();
			List<SnapshotTree> vmSnapshots = replicaVm.getVmSnapshots();
			// An existing replica without snapshots cannot supply a final snapshot, so the task
			// fails at construction.
			if (vmSnapshots == null || vmSnapshots.isEmpty()) {
				throw new CPException("Failed to retrieve snapshot for the vm : " + replicaVmName);
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Prepare replica task for existing replica VM: " + replicaVm.getMoid());
			}

			// The first snapshot-tree entry is taken as the final instant-clone snapshot.
			this.replicaVmSnapshotMoId = vmSnapshots.get(0).getMoid();

			boolean enableMethods = false;
			boolean addedTask = false;
			boolean recomputeCbrc = false;

			// Unlike the EnableCBRC pre-execute, any mismatch with the host digest type counts
			// here, not only a CBRC_V2 host. A missing replica value counts as 0.
			if (this.primeSpec.computeSpec.enableCBRC && Feature.CBRC.isSupported(vcConnection.getFeatureSet())) {
				long replicaDigestAlgoType = replicaVm.getDigestAlgoType() != null
						? replicaVm.getDigestAlgoType().longValue()
						: 0;
				recomputeCbrc = replicaDigestAlgoType != vcConnection.getHostByMoid(replicaVm.getHost())
						.getDigestAlgoType();
			}

			ChangeDebugStateAndDisableMethods debugUtil = new ChangeDebugStateAndDisableMethods(
				this, vcConnection, debugHelper, this.rpMoid);

			if (debugUtil.isChangeDebugStateAndDisabledMethodsNeeded()) {
				// enableMethods becomes true only when a debug-state change to ON is scheduled;
				// the later steps then skip their own unprotect/protect pair.
				enableMethods = debugHelper.getEffectiveInput() == VcConstants.INTERNAL_VM_DEBUG_STATE.ON;
				if (logger.isDebugEnabled()) {
					logger.debug("Change debug state for existing replica: "
						+ replicaVm.getMoid() + " from :"
						+ replicaVm.getDebugState()
						+ " to: " + debugHelper.getEffectiveInput());
				}
				// We need to change its debug state
				links.addAll(debugUtil.build(version));
				addedTask = true;
			}

			// Priming is skipped when the replica is already primed; this branch also takes
			// priority, so a CBRC recompute is not scheduled in the same run.
			if (this.tagAsPrimed && !this.replicaVm.isPrimed()) {
				// Tag the replica as primed, unprotecting it around the update if needed
				if (enableMethods) {
					links.add(constructActionLinkForExtraConfig(VcConstants.ExtraConfigKey.CP_PRIMED,
							ClonePrepContext.get().getClonePrepUuid()));
				} else {
					// Here we want to add the priming tag while we still have vdsp enabled
					links.add(constructActionLinkForVmReconfigEnablement(replicaVm, true, 0));
					links.add(constructActionLinkForExtraConfig(VcConstants.ExtraConfigKey.CP_PRIMED,
							ClonePrepContext.get().getClonePrepUuid()));
					// The condition equals "addedTask or replica debug state is not ON": the
					// replica is protected again unless no debug change was scheduled and it is
					// already in debug ON, where it stays unprotected.
					if (addedTask
							|| !addedTask && !VcConstants.INTERNAL_VM_DEBUG_STATE.ON.name().equals(replicaVm.getDebugState())) {
						links.add(constructActionLinkForVmReconfigEnablement(replicaVm, false, 10));
					}
				}
				addedTask = true;
			} else if (recomputeCbrc) {
				if (!enableMethods) {
					// Unprotect the replica while the CBRC digest is recomputed
					links.add(constructActionLinkForVmReconfigEnablement(replicaVm, true, 0));
				}

				// Recompute the CBRC digest
				enableCbrcIfNeeded(links);

				if (!enableMethods) {
					links.add(constructActionLinkForVmReconfigEnablement(replicaVm, false, 10));
				}
				addedTask = true;
			}

			// A NoOp keeps the task non-empty when the replica already matches the requested debug
			// state, priming and CBRC digest.
			if (!addedTask) {
				// if no changes needed add a  NoOpAction to the task
				links.add(constructNoOpAction());
			}

		}
		return links;
	}
}
