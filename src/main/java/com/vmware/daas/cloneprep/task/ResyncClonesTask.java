/*
 * Resyncs a set of clones through a workflow whose step runs one ResyncSingleCloneTask per clone
 * spec via ExecuteMultipleTasksAction. The constructor resolves the provider connection from the
 * spec and builds the action links. It then takes an inter-task lock keyed on the new master VM's
 * UUID and records task state whose total shares are summed from those links. Every subtask shares
 * the same request, provider connection and overall resync spec.
 */
package com.vmware.daas.cloneprep.task;

import com.vmware.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.vmware.daas.cloneprep.action.cpe.CreateVmContainerAction;
import com.vmware.daas.cloneprep.action.cpe.DeleteVmContainerAction;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.CpeUtil;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.providersubsystem.IProviderConnection;
import com.vmware.daas.cloneprep.providersubsystem.ProviderConnectionFactory;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.CloneResyncSpec;
import com.vmware.daas.cloneprep.service.SingleCloneResyncSpec;
import com.vmware.daas.cloneprep.service.TemplateSpec;
import com.vmware.daas.cloneprep.workflowengine.ActionLink;
import com.vmware.daas.cloneprep.workflowengine.LockManager;
import com.vmware.daas.cloneprep.workflowengine.ProgressRegisterableTask;
import com.vmware.daas.cloneprep.workflowengine.ServiceEndPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * ResyncClones workflow class. Runs one ResyncSingleCloneTask per clone in the
 * resync spec.
 */
public class ResyncClonesTask extends ProgressRegisterableTask {

	/**
	 * IProviderConnection.
	 */
	private final IProviderConnection providerConnection;

	/**
	 * Input spec for ResyncClonesTask.
	 */
	private final CloneResyncSpec resyncSpec;

	/**
	 * Constructor.
	 *
	 * @param request
	 *            Request
	 * @param resyncSpec
	 *            CloneResyncSpec
	 * @throws CPException
	 *             CPException
	 */
	public ResyncClonesTask(final Request request, final CloneResyncSpec resyncSpec) throws CPException {
		super(request);

		// Must be assigned before build() runs, since the action links read resyncSpec.
		this.resyncSpec = resyncSpec;

		// Resolved before build(), which hands this connection to every subtask; a null result
		// fails the assert at once.
		providerConnection = ProviderConnectionFactory.getInstance().getProviderConnection(resyncSpec.providerConnSpec);
		Assert.notNull(providerConnection, "providerConnection is null");

		// Links must be added before the task state below is built, because its share total is
		// summed from getActions().
		addActionLinks(build());

		// Lock on the new master vm id
		final LockManager.InterTaskLock lock = LockManager
				.createInternalTemplateCpeOperationLock(resyncSpec.newMasterVmSpec.vmUUID, getClass());
		// The lock is created from the new master VM's UUID together with this class.
		setCpeInterTaskLock(lock);

		// Each construction gets a fresh random UUID as the task id, labelled with this class's
		// simple name.
		final TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), getClass().getSimpleName());
		// Computed after addActionLinks, so the total covers the per-clone resync step.
		taskDo.setTotalShares(Util.getTotalShares(getActions()));
		setTaskState(taskDo);
	}

	private ActionLink createActionLinkToCreateResyncVmContainer() {
		// Template spec for the ResyncVMs folder
		final TemplateSpec templateSpec = CpeUtil.getTemplateSpecForVmContainer(resyncSpec.templateSpec,
				"ResyncVMs");
		final CreateVmContainerAction createResyncContainerAction = new CreateVmContainerAction(this, providerConnection,
				templateSpec);
		return new ActionLink(createResyncContainerAction, null, null, null);
	}

	private ActionLink createActionLinkForResyncSingleCloneTasks() throws CPException {
		// A null array throws NullPointerException in the loop below; an empty array yields an
		// action with zero subtasks.
		final SingleCloneResyncSpec[] cloneResyncSpecs = resyncSpec.singleCloneSpecs;
		final List<ResyncSingleCloneTask> subTasks = new ArrayList<>();
		for (final SingleCloneResyncSpec cloneResyncSpec : cloneResyncSpecs) {
			// Each subtask receives its own clone spec plus the shared request, connection and
			// whole resync spec.
			final ResyncSingleCloneTask subTask = new ResyncSingleCloneTask(getRequest(), providerConnection,
					resyncSpec, cloneResyncSpec);
			subTasks.add(subTask);
		}

		// Built from the same providerConnSpec that was used to resolve providerConnection.
		final ServiceEndPoint srvEndpoint = new ServiceEndPoint(resyncSpec.providerConnSpec);
		final ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this,
				subTasks.toArray(new ResyncSingleCloneTask[subTasks.size()]), srvEndpoint);
		return new ActionLink(action, null, null, null);
	}

	private ActionLink createActionLinkToDeleteResyncVmContainer() {
		final TemplateSpec templateSpec = CpeUtil.getTemplateSpecForVmContainer(resyncSpec.templateSpec,
				"ResyncVMs");
		final DeleteVmContainerAction deleteResyncContainerAction = new DeleteVmContainerAction(this, providerConnection,
				templateSpec);
		return new ActionLink(deleteResyncContainerAction, null, null, null);
	}

	/**
	 * Returns a new list holding one link, the one that runs the single-clone resync subtasks.
	 */
	public List<ActionLink> build() throws CPException {
		final List<ActionLink> actionLinks = new ArrayList<>();

		actionLinks.add(createActionLinkForResyncSingleCloneTasks());
		return actionLinks;
	}
}
