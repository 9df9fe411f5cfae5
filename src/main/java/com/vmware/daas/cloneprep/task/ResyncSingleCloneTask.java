/*
 * Resyncs one clone by replacing its VM with a newly created surrogate of the same name in the
 * pool container. build() picks one of two chains by useClonePrep. Both chains look up any
 * existing VM, queue its deletion into a dynamic cleanup action, create the surrogate, read its
 * info and update its vTPM. The ClonePrep chain also resets the AD computer account before
 * creation and powers on only when resyncSpec.activate is set, while the SysPrep chain always
 * powers on. Post actions move resyncProgressState from QUEUED through RUNNING to CUSTOMIZING and
 * fill resyncCloneCxt, which getProgressState and getCloneContext report.
 */
package com.vmware.daas.cloneprep.task;

import com.vmware.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.vmware.daas.cloneprep.action.ResetAdDomainAction;
import com.vmware.daas.cloneprep.action.cpe.CreateCloneAction;
import com.vmware.daas.cloneprep.action.cpe.GetVmInfoAction;
import com.vmware.daas.cloneprep.action.cpe.ListVmAction;
import com.vmware.daas.cloneprep.action.cpe.PowerOnVmAction;
import com.vmware.daas.cloneprep.action.cpe.UpdateVtpmAction;
import com.vmware.daas.cloneprep.ad.AdOperation;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.PostActionExecute;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.progress.ProgressReportHandler;
import com.vmware.daas.cloneprep.common.util.CpeUtil;
import com.vmware.daas.cloneprep.common.util.InputSpecUtil;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.vmware.daas.cloneprep.model.cpe.VmInfo;
import com.vmware.daas.cloneprep.model.cpe.VmInfoSpec;
import com.vmware.daas.cloneprep.providersubsystem.IProviderConnection;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.CloneProgress;
import com.vmware.daas.cloneprep.service.CloneProvisioningSpec;
import com.vmware.daas.cloneprep.service.CloneResyncSpec;
import com.vmware.daas.cloneprep.service.SingleCloneResyncSpec;
import com.vmware.daas.cloneprep.service.TemplateSpec;
import com.vmware.daas.cloneprep.workflowengine.ActionLink;
import com.vmware.daas.cloneprep.workflowengine.LockManager;
import com.vmware.daas.cloneprep.workflowengine.NoOpTask;
import com.vmware.daas.cloneprep.workflowengine.ServiceEndPoint;
import com.vmware.daas.cloneprep.workflowengine.SingleCloneTask;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ResyncSingleCloneTask extends SingleCloneTask {
	private static final CPLogger logger = new CPLogger(ResyncSingleCloneTask.class);

	private final IProviderConnection providerConnection;
	private final CloneResyncSpec resyncSpec;
	private final SingleCloneResyncSpec singleCloneResyncSpec;
	/**
	 * Set by the ResyncVMs listing post action when a VM there has exactly the clone's name.
	 */
	private boolean cloneInResyncContainer;
	private boolean cloneInPoolContainer;
	private ProgressReportHandler.CloneStatus resyncProgressState;

	// Context data reported with the clone progress
	private final CloneProgress.CloneContext.ResyncCloneContext resyncCloneCxt;

	/**
	 * Whether ClonePrep customization is used for this clone.
	 */
	private final boolean useClonePrep;

	// Always false in this task
	private final boolean isLinuxOs;
	/**
	 * Generated by the reset-account pre action and copied into the AD context once the
	 * surrogate's info arrives; it stays null in the SysPrep chain.
	 */
	private String machinePassword;
	/**
	 * Domain controller reported by the reset action, recorded by its post action.
	 */
	private String preferredDcName;

	/**
	 * The surrogate's info as read after creation; null until then.
	 */
	private VmInfo surrogateVmData;

	private ExecuteMultipleTasksAction dynamicActionPreCreateSurrogate;
	/**
	 * Assigned while build() runs and filled at execution time by the resync VM lookup. This is
	 * why the lookup's post action can reference it even though the lookup's link is created
	 * first.
	 */
	private ExecuteMultipleTasksAction dynamicActionResyncVmCleanup;

	public ResyncSingleCloneTask(final Request request, final IProviderConnection providerConnection,
			final CloneResyncSpec resyncSpec, final SingleCloneResyncSpec singleCloneResyncSpec) throws CPException {
		super(request, singleCloneResyncSpec.cloneUUID);

		this.providerConnection = providerConnection;
		this.resyncSpec = resyncSpec;
		this.singleCloneResyncSpec = singleCloneResyncSpec;
		// Decided from the guest customization spec before build(), because it selects which chain
		// is built and whether the AD context is filled.
		useClonePrep = InputSpecUtil.isClonePrepCustomization(resyncSpec.guestCustSpec);
		isLinuxOs = false;
		resyncProgressState = ProgressReportHandler.CloneStatus.QUEUED;

		resyncCloneCxt = new CloneProgress.CloneContext.ResyncCloneContext();

		// Links must exist before the share total below is summed over the actions.
		addActionLinks(build());
		final LockManager.InterTaskLock lock = LockManager.createSingleCloneCpeOperationLock(cloneUuid, getClass());

		setCpeInterTaskLock(lock);

		final TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), getClass().getSimpleName());
		taskDo.setTotalShares(Util.getTotalShares(getActions()));
		setTaskState(taskDo);
	}

	private ActionLink createActionLinkToListResyncVMs() {
		final TemplateSpec templateSpec = CpeUtil.getTemplateSpecForVmContainer(resyncSpec.templateSpec,
				"ResyncVMs");
		final ListVmAction listResyncVMsAction = new ListVmAction(this, providerConnection, templateSpec);
		final PostActionExecute findCloneInResyncContainer = inheritAction -> {
			final List<VmInfo> resyncVMs = listResyncVMsAction.getVms();
			// A null listing throws CPException, whereas an empty list simply leaves the flag
			// false.
			if (resyncVMs == null) {
				throw new CPException("Failed to list VMs in ResyncVms container");
			}
			for (final VmInfo vm : resyncVMs) {
				// Matching is by exact, case-sensitive name, and the first match ends the scan.
				if (singleCloneResyncSpec.cloneName.equals(vm.name)) {
					cloneInResyncContainer = true;
					break;
				}
			}
		};
		return new ActionLink(listResyncVMsAction, null, findCloneInResyncContainer, null);
	}

	private ActionLink createActionLinkToListPoolVMs() {
		final TemplateSpec templateSpec = CpeUtil.getTemplateSpecForVmContainer(resyncSpec.templateSpec,
				"PoolVMs");
		final ListVmAction listPoolVMsAction = new ListVmAction(this, providerConnection, templateSpec);
		final PostActionExecute findCloneInPoolContainer = inheritAction -> {
			// RUNNING is set before the null check, so the state advances even when the listing
			// failed.
			resyncProgressState = ProgressReportHandler.CloneStatus.RUNNING;
			final List<VmInfo> poolVMs = listPoolVMsAction.getVms();
			if (poolVMs == null) {
				throw new CPException("Failed to list VMs in poolVMs container");
			}
			String cloneMoid = null;
			for (final VmInfo vm : poolVMs) {
				if (singleCloneResyncSpec.cloneName.equals(vm.name)) {
					cloneInPoolContainer = true;
					cloneMoid = vm.moid;
					break;
				}
			}
			if (cloneInPoolContainer && !cloneInResyncContainer || !cloneInPoolContainer || cloneInResyncContainer) {
			}

			if (!cloneInPoolContainer && cloneInResyncContainer) {
			}
		};
		return new ActionLink(listPoolVMsAction, null, findCloneInPoolContainer, null);
	}

	private ActionLink createDynamicActionPreCreateSurrogateLink() throws CPException {
		final List<NoOpTask> subTaskList = new ArrayList<>();
		// The multi-task action starts out holding a single placeholder NoOpTask.
		subTaskList.add(new NoOpTask(getRequest()));

		final ServiceEndPoint srvEndPoint = new ServiceEndPoint(resyncSpec.providerConnSpec);
		dynamicActionPreCreateSurrogate = new ExecuteMultipleTasksAction(this,
				subTaskList.toArray(new NoOpTask[subTaskList.size()]), srvEndPoint);
		return new ActionLink(dynamicActionPreCreateSurrogate, null, null, null);
	}

	private ActionLink createActionLinkToResetComputerAccount() {
		// The password is generated when the action is about to run. It is stored for the resync
		// context and passed to the reset action as its parameter.
		final PreActionExecute preAction = () -> {
			machinePassword = AdOperation.generateComputerAccountDomainPassword(isLinuxOs);

			return new ResetAdDomainAction.ExecuteParam(machinePassword);
		};

		final ResetAdDomainAction resetAdDomainAction = new ResetAdDomainAction(this, resyncSpec.adConnSpec,
				resyncSpec.adConnSpec.containerPath, singleCloneResyncSpec.guestComputerName);

		// Records which AD controller the reset used, to serve as the context's preferred DC name.
		final PostActionExecute postAction = inheritAction -> preferredDcName = resetAdDomainAction
				.getConnectedAdController();

		return new ActionLink(resetAdDomainAction, preAction, postAction, null);
	}

	private ActionLink constructActionLinkToCreateSurrogateVm() {
		// The surrogate is described by a provisioning spec derived from the resync specs, and its
		// first single-clone spec is the one created.
		final CloneProvisioningSpec provSpec = CpeUtil.buildCloneProvisioningSpec(resyncSpec, singleCloneResyncSpec);
		final CreateCloneAction createCloneAction = new CreateCloneAction(this, providerConnection, provSpec,
				provSpec.singleCloneSpecs[0]);
		return new ActionLink(createCloneAction, null, null, null);
	}

	private ActionLink constructActionLinkToGetResyncVmInfo() {
		final VmInfoSpec vmInfoSpec = CpeUtil.buildVmInfoSpec(
				CpeUtil.getTemplateSpecForVmContainer(resyncSpec.templateSpec, "PoolVMs"),
				singleCloneResyncSpec.cloneUUID, singleCloneResyncSpec.cloneName);
		// Looks up the pre-existing VM by this clone's UUID and name in the pool container; the
		// surrogate-info link later builds the same lookup to find the new VM.
		final GetVmInfoAction getVmInfoAction = new GetVmInfoAction(this, providerConnection, vmInfoSpec, 0, false,
				true);
		final PostActionExecute postAction = inheritAction -> {
			resyncProgressState = ProgressReportHandler.CloneStatus.RUNNING;
			// A ResyncCloneDeleteTask is queued into the cleanup action that follows only when the
			// VM is found; otherwise that action holds just its placeholder task.
			final boolean vmPresent = !getVmInfoAction.isVMNotFound();
			if (vmPresent) {
				final VmInfo vmInfo = getVmInfoAction.getVmInfo();
				// Enqueue delete VM task and add it to dynamic link
				dynamicActionResyncVmCleanup.addTask(new ResyncCloneDeleteTask(request, providerConnection, resyncSpec,
						singleCloneResyncSpec, false, vmInfo));
			}
		};
		return new ActionLink(getVmInfoAction, null, postAction, null);
	}

	private ActionLink constructActionLinkToGetSurrogateVmInfo() {
		final VmInfoSpec vmInfoSpec = CpeUtil.buildVmInfoSpec(
				CpeUtil.getTemplateSpecForVmContainer(resyncSpec.templateSpec, "PoolVMs"),
				singleCloneResyncSpec.cloneUUID, singleCloneResyncSpec.cloneName);
		final GetVmInfoAction getVmInfoAction = new GetVmInfoAction(this, providerConnection, vmInfoSpec, 0);
		final PostActionExecute postAction = inheritAction -> {
			// The surrogate's info is read after creation, so the context receives its new moid
			// and network MACs.
			surrogateVmData = getVmInfoAction.getVmInfo();
			// now data needed to create clone context is populated
			buildResyncCloneCxt(surrogateVmData);
			resyncProgressState = ProgressReportHandler.CloneStatus.CUSTOMIZING;
		};
		return new ActionLink(getVmInfoAction, null, postAction, null);
	}

	private void buildResyncCloneCxt(final VmInfo surrogateVmInfo) {
		// With no VmInfo, the context is left without a moid and the error is only logged.
		if (surrogateVmInfo == null) {
			logger.error("Surrogate {} VmInfo for is null. Failed to build resync context",
					new Object[] { singleCloneResyncSpec.cloneName });
			return;
		}
		resyncCloneCxt.moid = surrogateVmInfo.moid;

		// Returning here after setting moid also skips the AD context, so a surrogate with null
		// networks reports neither networks nor AD data.
		if (surrogateVmInfo.networks == null) {
			logger.error("Surrogate {} network info is null. Failed to set network info in resync context",
					new Object[] { singleCloneResyncSpec.cloneName });
			return;
		}
		final CloneProgress.CloneContext.Network[] cxtNetworks = new CloneProgress.CloneContext.Network[surrogateVmInfo.networks
				.size()];

		// Entries keep the VM's network order: two NICs give a two-element array, each entry
		// holding that network's moid and MAC.
		for (int i = 0; i < surrogateVmInfo.networks.size(); i++) {
			cxtNetworks[i] = new CloneProgress.CloneContext.Network();
			cxtNetworks[i].nwMoid = surrogateVmInfo.networks.get(i).moid;
			cxtNetworks[i].mac = surrogateVmInfo.networks.get(i).mac;
		}

		// AD data is attached only for ClonePrep, where the reset step has already filled the
		// password and DC name.
		if (useClonePrep) {
			final CloneProgress.CloneContext.AdContext adContext = new CloneProgress.CloneContext.AdContext();
			adContext.preferredDcName = preferredDcName;
			adContext.machinePassword = machinePassword;
			resyncCloneCxt.adContext = adContext;
		}
		resyncCloneCxt.networks = cxtNetworks;
	}

	private ActionLink constructActionLinkToUpdateVtpmOnSurrogateVm() {
		final CloneProvisioningSpec provSpec = CpeUtil.buildCloneProvisioningSpec(resyncSpec, singleCloneResyncSpec);
		final UpdateVtpmAction updateVtpmAction = new UpdateVtpmAction(this, providerConnection, provSpec.templateSpec,
				provSpec.singleCloneSpecs[0].cloneName, provSpec.enableVtpm);
		return new ActionLink(updateVtpmAction, null, null, null);
	}

	private ActionLink constructActionLinkToPowerOnSurrogateVm() {
		// The power spec names the surrogate by clone name only, with a null UUID.
		final ClonePowerSpec powerSpec = CpeUtil.buildClonePowerSpec(
				CpeUtil.getTemplateSpecForVmContainer(resyncSpec.templateSpec, "PoolVMs"), null,
				singleCloneResyncSpec.cloneName);
		// false means no power-state check, so execute always asks the provider to power the VM
		// on.
		final PowerOnVmAction powerOnVmAction = new PowerOnVmAction(this, providerConnection, powerSpec, 0, false);
		return new ActionLink(powerOnVmAction, null, null, null);
	}

	private ActionLink createDynamicActionResyncVmCleanupLink() throws CPException {
		final List<NoOpTask> subTaskList = new ArrayList<>();
		subTaskList.add(new NoOpTask(getRequest()));

		final ServiceEndPoint srvEndPoint = new ServiceEndPoint(resyncSpec.providerConnSpec);
		// Same single-placeholder setup; the field keeps the action so the earlier lookup can add
		// the delete task to it.
		dynamicActionResyncVmCleanup = new ExecuteMultipleTasksAction(this,
				subTaskList.toArray(new NoOpTask[subTaskList.size()]), srvEndPoint);
		return new ActionLink(dynamicActionResyncVmCleanup, null, null, null);
	}

	public List<ActionLink> build() throws CPException {
		if (useClonePrep) {
			return buildClonePrep();
		}
		return buildSysPrep();
	}

	public List<ActionLink> buildClonePrep() throws CPException {
		final List<ActionLink> actionLinks = new ArrayList<>();
		logger.info("Resync Clone VM {} with ClonePrep customization",
				new Object[] { singleCloneResyncSpec.cloneName });
		actionLinks.add(constructActionLinkToGetResyncVmInfo());
		actionLinks.add(createDynamicActionResyncVmCleanupLink());
		// The account reset comes before the surrogate is created, so the password and controller
		// are set before the surrogate's info builds the context.
		actionLinks.add(createActionLinkToResetComputerAccount());
		actionLinks.add(constructActionLinkToCreateSurrogateVm());
		actionLinks.add(constructActionLinkToGetSurrogateVmInfo());
		actionLinks.add(constructActionLinkToUpdateVtpmOnSurrogateVm());
		// Without activate, the ClonePrep chain ends after the vTPM update and has no power-on
		// link.
		if (resyncSpec.activate) {
			actionLinks.add(constructActionLinkToPowerOnSurrogateVm());
		}
		return actionLinks;
	}

	public List<ActionLink> buildSysPrep() throws CPException {
		final List<ActionLink> actionLinks = new ArrayList<>();
		logger.info("Resync Clone VM {} with SysPrep customization", new Object[] { singleCloneResyncSpec.cloneName });
		actionLinks.add(constructActionLinkToGetResyncVmInfo());
		actionLinks.add(createDynamicActionResyncVmCleanupLink());
		actionLinks.add(constructActionLinkToCreateSurrogateVm());
		actionLinks.add(constructActionLinkToGetSurrogateVmInfo());
		actionLinks.add(constructActionLinkToUpdateVtpmOnSurrogateVm());
		actionLinks.add(constructActionLinkToPowerOnSurrogateVm());
		return actionLinks;
	}

	@Override
	public ProgressReportHandler.CloneStatus getProgressState() {
		return resyncProgressState;
	}

	@Override
	public CloneProgress.CloneContext getCloneContext() {
		// Wraps the same resyncCloneCxt instance on each call, so fields filled later also show up
		// in contexts returned earlier.
		final CloneProgress.CloneContext cloneContext = new CloneProgress.CloneContext();
		cloneContext.resyncCloneContext = resyncCloneCxt;
		return cloneContext;
	}
}
