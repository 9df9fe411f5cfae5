/*
 * Builds and runs a chain of actions that looks up existing internal VMs for a lookup spec and can
 * also propose internal VMs. The constructor checks its inputs, builds the action links for the
 * connection's version, and creates a task state whose total progress shares come from those
 * actions. The lookup link always comes first, and its post-execute callback stores the existing
 * view and internal template on the task. When proposal is enabled, a second link passes that
 * stored view to its action through a pre-execute callback and keeps the proposed view, which the
 * getters expose.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.action.LookupInternalVmsAction;
import com.solbevo.daas.cloneprep.action.ProposeInternalVmsAction;
import com.solbevo.daas.cloneprep.cache.CPVirtualMachine;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.callbacks.PostActionExecute;
import com.solbevo.daas.cloneprep.common.callbacks.PreActionExecute;
import com.solbevo.daas.cloneprep.common.progress.ProgressUpdateable;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.internalvm.InternalVmLookupSpec;
import com.solbevo.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.vimclient.VcVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class InternalVmLookupTask extends Task implements ProgressUpdateable, ActionListGenerator {

   private final InternalVmLookupSpec lookupSpec;
   private final IVcConnection vcConnection;
   /**
    * When false, build adds only the lookup link and proposedView stays null.
    */
   private final boolean proposeInternalVms;
   private final InternalVmViewGenerator.PRIME_BEHAVIOR primeBehavior;
   /**
    * Written by the lookup link's post-execute callback, so it is null until that action has run.
    */
   private InternalVmViewGenerator.ExistingInternalVmView existingView;
   private InternalVmViewGenerator.ProposedInternalVmView proposedView;
   private CPVirtualMachine existingInternalTemplate;
   /**
    * Copied from the spec's resource pool and passed to both actions.
    */
   private String rpMoid;

   public InternalVmLookupTask(Request request, IVcConnection vcConnection, InternalVmLookupSpec lookupSpec,
                               boolean proposeInteralVms, InternalVmViewGenerator.PRIME_BEHAVIOR primeBehavior,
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

      // Create Action Chain
      Assert.notNull(primeBehavior, "primeBehavior is null");
      this.primeBehavior = primeBehavior;
      // Calls build, so primeBehavior and proposeInternalVms must already be assigned, and a
      // CPException from version validation escapes the constructor.
      this.addActionLinks(build(vcConnection.getVcVersion()));

      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      // Computed after the links are added, so the share total covers one or two actions.
      taskDo.setTotalShares(Util.getTotalShares(getActions()));
      // The lock is optional, and a null argument leaves no inter-task lock set.
      if (imageLinkReadLock != null) {
         setInterTaskLock(imageLinkReadLock);

      }
      // Set the TaskDo as well
      setTaskState(taskDo);
   }

   private ActionLink createActionLinkForLookupInternalVms(InternalVmViewGenerator.PRIME_BEHAVIOR primeBehavior) {

      final LookupInternalVmsAction lookupAction = new LookupInternalVmsAction(this, vcConnection, lookupSpec,
            rpMoid, primeBehavior);

      // No pre-execute callback, because the lookup action gets all its input from its
      // constructor.
      ActionLink actionLink = new ActionLink(lookupAction, null, new PostActionExecute() {

         @Override
         public void invoke(Action inheritAction) throws CPException {
            // Results are read from the effective action, which may be the inherited one, and not
            // directly from lookupAction.
            LookupInternalVmsAction effectiveAction = (LookupInternalVmsAction) lookupAction.getEffectiveAction(inheritAction);
            existingInternalTemplate = effectiveAction.getExistingInternalTemplate();
            existingView = effectiveAction.getExistingInternalVmView();
            // A null view fails here, so the proposal step never receives a null existing view.
            Assert.notNull(existingView, "Failed to get existing internal Vm View");
         }

      }, null);

      return actionLink;

   }

   private ActionLink createActionLinkForInternalVmProposal() {

      final ProposeInternalVmsAction proposeViewAction = new ProposeInternalVmsAction(this, vcConnection,
            lookupSpec, primeBehavior, rpMoid);

      ActionLink actionLink = new ActionLink(proposeViewAction, new PreActionExecute() {

         @Override
         public ActionInParam invoke() throws CPException {
            // Runs just before the action executes, when existingView has been set by the lookup
            // link. At link-building time it is still null.
            return new ProposeInternalVmsAction.ExecuteParam(existingView);
         }

      }, new PostActionExecute() {

         @Override
         public void invoke(Action inheritAction) throws CPException {
            ProposeInternalVmsAction effectiveAction = (ProposeInternalVmsAction) proposeViewAction
                  .getEffectiveAction(inheritAction);
            proposedView = effectiveAction.getProposedView();
            Assert.notNull(proposedView, "Failed to get Proposed Internal Vm View");
         }
      }, null);

      return actionLink;
   }

   @Override
   public List<ActionLink> build(VcVersion version) throws CPException {

      // Checked before any link is created, so an unsupported version yields no actions.
      version.validateVersionSupport();

      List<ActionLink> links = new ArrayList<ActionLink>();

      // Must come first, because the proposal link's pre-execute callback reads the existingView
      // this link produces.
      links.add(createActionLinkForLookupInternalVms(primeBehavior));
      if (proposeInternalVms) {
         links.add(createActionLinkForInternalVmProposal());
      }
      return links;
   }

   /**
    * Returns null until the lookup action's post-execute callback has run.
    */
   public InternalVmViewGenerator.ExistingInternalVmView getExistingView() {
      return existingView;
   }

   public CPVirtualMachine getExistingInternalTemplate() {
      return existingInternalTemplate;
   }

   /**
    * Returns null when proposal is disabled or has not yet run.
    */
   public InternalVmViewGenerator.ProposedInternalVmView getProposedView() {
      return proposedView;
   }

   public InternalVmLookupSpec getLookupSpec() {
      return lookupSpec;
   }
}
