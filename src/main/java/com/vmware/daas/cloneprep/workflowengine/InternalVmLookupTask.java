/*
 * Builds and runs a workflow task that finds the internal VMs already present for a lookup spec
 * and can optionally propose a new internal VM layout. The constructor validates its inputs, then
 * builds an ordered list of action links for the connected vCenter version: a lookup link,
 * followed by a proposal link when proposal is requested. Each link's post-execute callback copies
 * the action's results into this task's fields. The proposal link's pre-execute callback passes
 * the existing view stored by the lookup, so the lookup link must complete first. The getters
 * return null until the matching action has finished.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.LookupInternalVmsAction;
import com.vmware.daas.cloneprep.action.ProposeInternalVmsAction;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PostActionExecute;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.progress.ProgressUpdateable;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupSpec;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.vimclient.VcVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class InternalVmLookupTask extends Task implements ProgressUpdateable, ActionListGenerator {
	private final InternalVmLookupSpec lookupSpec;
	private final IVcConnection vcConnection;
	/**
	 * Decides whether build appends the proposal link; when false, proposedView stays null.
	 */
	private final boolean proposeInternalVms;
	private final InternalVmViewGenerator.PRIME_BEHAVIOR primeBehavior;
	/**
	 * Stays null until the lookup link's post-callback assigns it, and that callback asserts it is
	 * non-null.
	 */
	private InternalVmViewGenerator.ExistingInternalVmView existingView;
	private InternalVmViewGenerator.ProposedInternalVmView proposedView;
	private CPVirtualMachine existingInternalTemplate;
	/**
	 * Taken from the spec's resource pool and passed to both the lookup and proposal actions.
	 */
	private String rpMoid;

	public InternalVmLookupTask(
			Request request,
			IVcConnection vcConnection,
			InternalVmLookupSpec lookupSpec,
			boolean proposeInteralVms,
			InternalVmViewGenerator.PRIME_BEHAVIOR primeBehavior,
			LockManager.InterTaskLock imageLinkReadLock) throws CPException {
		super(request);
		
		Assert.notNull(vcConnection, "vcConnection is null");
		this.vcConnection = vcConnection;
		
		Assert.notNull(lookupSpec, "InternalVmLookupSpec is null");
		Assert.notNull(lookupSpec.datastores, "Lookup spec contain null datastores");
		Assert.notNull(lookupSpec.masterVmSpec, "Lookup spec contain null master vm spec");
		Assert.notNull(lookupSpec.resourcePool, "Lookup spec contain null resource pool");
		this.lookupSpec = lookupSpec;
		this.rpMoid = lookupSpec.resourcePool.resourcePoolMoId;
		
		this.proposeInternalVms = proposeInteralVms;
		
		Assert.notNull(primeBehavior, "primeBehavior is null");
		this.primeBehavior = primeBehavior;
		// Must come after all the field assignments above, because the link factory methods read
		// vcConnection, lookupSpec, rpMoid, primeBehavior and proposeInternalVms.
		addActionLinks(build(this.vcConnection.getVcVersion()));
		
		TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), getClass().getSimpleName());
		// Total shares come from the actions added just above, so this step has to follow
		// addActionLinks.
		taskDo.setTotalShares(Util.getTotalShares(getActions()));
		
		// A null lock is allowed; in that case no inter-task lock is set.
		if (imageLinkReadLock != null) {
			setInterTaskLock(imageLinkReadLock);
		}
		
		setTaskState(taskDo);
	}
	
	/**
	 * Called with this.primeBehavior, which this parameter shadows.
	 */
	private ActionLink createActionLinkForLookupInternalVms(final InternalVmViewGenerator.PRIME_BEHAVIOR primeBehavior) {
		final LookupInternalVmsAction lookupAction =
				new LookupInternalVmsAction(this, this.vcConnection, this.lookupSpec, rpMoid, primeBehavior);
		ActionLink actionLink = new ActionLink(lookupAction, null, new PostActionExecute() {
			@Override
			public void invoke(Action inheritAction) throws CPException {
				// Results are read from the action that getEffectiveAction resolves from
				// inheritAction, not from lookupAction directly.
				LookupInternalVmsAction effectiveAction =
						(LookupInternalVmsAction) lookupAction.getEffectiveAction(inheritAction);
				// May be null; only existingView is asserted.
				existingInternalTemplate = effectiveAction.getExistingInternalTemplate();
				existingView = effectiveAction.getExistingInternalVmView();
				Assert.notNull(existingView, "Failed to get existing internal Vm View");
			}
		}, null);
		
		return actionLink;
	}
	
	private ActionLink createActionLinkForInternalVmProposal() {
		final ProposeInternalVmsAction proposeViewAction =
				new ProposeInternalVmsAction(this, this.vcConnection, lookupSpec, primeBehavior, rpMoid);
		ActionLink actionLink = new ActionLink(proposeViewAction,
		new PreActionExecute() {
			@Override
			public ActionInParam invoke() throws CPException {
				// existingView is read when the callback is invoked, not when the link is built,
				// because at construction time it is still null.
				return new ProposeInternalVmsAction.ExecuteParam(existingView);
			}
		}, 
		new PostActionExecute() {
			@Override
			public void invoke(Action inheritAction) throws CPException {
				ProposeInternalVmsAction effectiverAction = (ProposeInternalVmsAction)
						proposeViewAction.getEffectiveAction(inheritAction);
				// A missing proposal fails the task here through the assertion below.
				proposedView = effectiverAction.getProposedView();
				Assert.notNull(proposedView, "Failed to get Proposed Internal Vm View");
			}
		}, null);
		return actionLink;
	}
	

	@Override
	public List<ActionLink> build(VcVersion vcVersion) throws CPException {
		// Throws CPException for an unsupported version, so the constructor fails before any links
		// are added.
		vcVersion.validateVersionSupport();
		
		// if we reached this point, the vc version is supported
		List<ActionLink> links = new ArrayList<ActionLink>();
		
		// Always the first link, because the proposal's pre-callback depends on existingView,
		// which this link sets.
		links.add(this.createActionLinkForLookupInternalVms(this.primeBehavior));
		
		if (this.proposeInternalVms) {
			links.add(this.createActionLinkForInternalVmProposal());
		}
		
		return links;
	}

	/**
	 * Returns null until the lookup link's post-callback has run.
	 */
	public InternalVmViewGenerator.ExistingInternalVmView getExistingView() {
		return this.existingView;
	}
	
	public CPVirtualMachine getExistingInternalTemplate() {
		return this.existingInternalTemplate;
	}

	/**
	 * Returns null if proposal was not requested or has not finished yet.
	 */
	public InternalVmViewGenerator.ProposedInternalVmView getProposedView() {
		return this.proposedView;
	}

	/**
	 * Returns the same spec that the constructor checked for non-null datastores, master VM spec
	 * and resource pool.
	 */
	public InternalVmLookupSpec getLookupSpec() {
		return this.lookupSpec;
	}

}
