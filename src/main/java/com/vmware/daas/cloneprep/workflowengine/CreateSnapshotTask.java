/*
 * Takes an existing clone, found by its clone UUID, through shutdown, a wait for power-off, an
 * extra-config update that marks its customization state as postSnapshotting, and a snapshot named
 * base-snapshot. When activate is set, it then powers the clone on. The constructor resolves the
 * VM once; its moid and name become fixed fields that every link's pre-execute callback reads.
 * build returns the links in run order, and the task's total shares are summed from them.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.CreateSnapshotAction;
import com.vmware.daas.cloneprep.action.PowerOnVmAction;
import com.vmware.daas.cloneprep.action.ShutdownVmAction;
import com.vmware.daas.cloneprep.action.UpdateExtraConfigAction;
import com.vmware.daas.cloneprep.action.WaitThenPowerOffCloneAction;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcConnectionFactory;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.vimclient.VcVersion;
import com.vmware.daas.vimclient.VimClientConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class CreateSnapshotTask extends ProgressRegisterableTask implements ActionListGenerator {
	private final IVcConnection vcConnection;

	private final String vmMoid;
	private final String vmName;
	private final String rpMoid;
	private final boolean activate;
	/**
	 * The VM object is kept because the extra-config action takes the VM itself, while the other
	 * actions take its moid.
	 */
	private final CPVirtualMachine vm;

	public CreateSnapshotTask(Request request, VimClientConfig vcConfig, String cloneUuid, String rpMoid,
			boolean activate) throws CPException {
		super(request);

		Assert.notNull(request, "Request is null");
		Assert.notNull(vcConfig, "vcConfig is null");
		Assert.that(!StringUtils.isEmpty(cloneUuid), "cloneUuid cannot be null or empty.");

		this.rpMoid = rpMoid;
		this.activate = activate;

		// The connection comes from the shared factory for this config, not from the caller.
		vcConnection = VcConnectionFactory.getInstance().getVcConnection(vcConfig);
		Assert.notNull(vcConnection, "vcConnection is null");

		VcVersion version = vcConnection.getVcVersion();
		// The version is checked here, before the VM lookup, and checked again inside build.
		version.validateVersionSupport();

		// The VM is resolved at construction, so later changes to it do not change the moid and
		// name the links use.
		vm = vcConnection.getVirtualMachineByCloneUUID(cloneUuid);
		this.vmMoid = vm.getMoid();
		this.vmName = vm.getName();

		addActionLinks(this.build(version));

		// Initialize the TaskState.
		TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), getClass().getSimpleName());
		taskDo.setTotalShares(Util.getTotalShares(this.getActions()));
		setTaskState(taskDo);
	}

	private ActionLink constructActionLinkToShutdownClone() throws CPException {
		ShutdownVmAction shutdownAction = new ShutdownVmAction(this, vcConnection, rpMoid, false);
		ActionLink actionLink = new ActionLink(shutdownAction, new PreActionExecute() {
			@Override
			public ActionInParam invoke() throws CPException {
				return new ShutdownVmAction.ExecuteParam(CreateSnapshotTask.this.vmMoid);
			}
		}, null, null);
		return actionLink;
	}

	private ActionLink constructActionLinkToWaitForClonePowerOff() {
		WaitThenPowerOffCloneAction waitForPowerOff = new WaitThenPowerOffCloneAction(this, vcConnection, rpMoid, false);
		ActionLink actionLink = new ActionLink(waitForPowerOff, new PreActionExecute() {
			@Override
			public ActionInParam invoke() throws CPException {
				// This wait action also receives the VM name along with its moid.
				return new WaitThenPowerOffCloneAction.ExecuteParam(CreateSnapshotTask.this.vmMoid, CreateSnapshotTask.this.vmName);
			}

		}, null, null);
		return actionLink;
	}

	private ActionLink constructActionLinkForSnapshotCreation() throws CPException {
		// The snapshot name and its description are both the fixed text base-snapshot.
		CreateSnapshotAction createSnapshotAction = new CreateSnapshotAction(this, vcConnection, "base-snapshot",
				"base-snapshot", rpMoid);
		ActionLink actionLink = new ActionLink(createSnapshotAction, new PreActionExecute() {
			@Override
			public ActionInParam invoke() throws CPException {
				return new CreateSnapshotAction.ExecuteParam(CreateSnapshotTask.this.vmMoid);
			}
		}, null, null);
		return actionLink;
	}

	private ActionLink constructActionLinkForPowerOnVm() {
		PowerOnVmAction powerOnAction = new PowerOnVmAction(this, vcConnection, vmName, false, rpMoid);
		ActionLink actionLink = new ActionLink(powerOnAction, new PreActionExecute() {
			@Override
			public ActionInParam invoke() throws CPException {
				return new PowerOnVmAction.ExecuteParam(CreateSnapshotTask.this.vmMoid);
			}
		}, null, null);
		return actionLink;
	}

	private ActionLink constructActionLinkForExtraConfig(final VcConstants.ExtraConfigKey key, final String value) throws CPException {
		UpdateExtraConfigAction updateExtraConfigAction = new UpdateExtraConfigAction(this, vcConnection, rpMoid);
		ActionLink actionLink = new ActionLink(updateExtraConfigAction, new PreActionExecute() {
			@Override
			public ActionInParam invoke() throws CPException {
				// A fresh map with just this one key and value is built each time the action runs.
				Map<VcConstants.ExtraConfigKey, String> xconfigToAdd = new HashMap<>();
				xconfigToAdd.put(key, value);

				return new UpdateExtraConfigAction.ExecuteParam(vm, xconfigToAdd, null);
			}
		}, null, null);
		return actionLink;
	}

	@Override
	public List<ActionLink> build(VcVersion version) throws CPException {
		version.validateVersionSupport();

		List<ActionLink> actionLinks = new ArrayList<ActionLink>();

		// 1. shutdown the clone guest
		actionLinks.add(constructActionLinkToShutdownClone());

		// 2. wait for clone to power off
		actionLinks.add(constructActionLinkToWaitForClonePowerOff());
		// 2.1 post guest customization 
		actionLinks.add(constructActionLinkForExtraConfig(
				VcConstants.ExtraConfigKey.GUESTINFO_CLONE_CUSTOMIZE_STATE,
				VcConstants.GUEST_CUSTOMIZATION_STATE.postSnapshotting.name()));
		// 3. create snapshot
		actionLinks.add(constructActionLinkForSnapshotCreation());
		// 4. power on the machine if needed
		if (activate)
			actionLinks.add(constructActionLinkForPowerOnVm());

		return actionLinks;
	}
}
