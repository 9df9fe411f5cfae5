/*
 * Finalizes a set of clones on one vCenter by running one FinalizeSingleCloneTask per entry of the
 * finalize spec inside a single ExecuteMultipleTasksAction. The constructor connects through the
 * shared factory, checks the server version and records a VirtualCenter service endpoint for the
 * sub-task action. It also takes an image-link lock keyed on the core properties of the master VM
 * that the spec points to. Fields are assigned before build is called, because build reads them.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupSpec;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupUtil;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.CloneFinalizeSpec;
import com.vmware.daas.cloneprep.service.SingleCloneFinalizeSpec;
import com.vmware.daas.cloneprep.service.VcConfig;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcConnectionFactory;
import com.vmware.daas.vimclient.VcVersion;
import com.vmware.daas.vimclient.VimClientConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Task for multiple clone finalization operation.
 *
 */
public class FinalizeClonesTask extends ProgressRegisterableTask implements ActionListGenerator {
   private final IVcConnection vcConnection;
   private final ServiceEndPoint srvEndpoint;
   private final InternalVmLookupSpec lookupSpec;

   private final CloneFinalizeSpec finalizeSpec;

   public FinalizeClonesTask(Request request, CloneFinalizeSpec finalizeSpec) throws CPException {
      super(request);
      // Only the spec itself is checked here; its vcConnSpec and connection id are dereferenced
      // directly below.
      Assert.notNull(finalizeSpec, "Input clone uuids is null or empty");
      this.finalizeSpec = finalizeSpec;
      VcConfig.VcConnectionSpec vcSpec = finalizeSpec.vcConnSpec;
      VimClientConfig vcConfig = new VimClientConfig(vcSpec.vcConnId.urlEndPoint,
            vcSpec.vcConnId.userName,
            vcSpec.password, true,
            vcSpec.sslCertThumbprint, vcSpec.sslCertThumbprintAlgo,
            vcSpec.computePolicies, vcSpec.featureSet, Boolean.TRUE.equals(vcSpec.parentsDisabled));
      vcConnection = VcConnectionFactory.getInstance().getVcConnection(vcConfig);
      Assert.notNull(vcConnection, "vcConnection is null");
      VcVersion version = vcConnection.getVcVersion();
      version.validateVersionSupport();

      // The endpoint is keyed by the same URL used for the connection and is handed to the
      // multi-task action.
      srvEndpoint = new ServiceEndPoint(ServiceEndPoint.ServiceEndPointType.VirtualCenter, vcSpec.vcConnId.urlEndPoint);

      lookupSpec = InternalVmLookupUtil.fromFinalizeSpec(finalizeSpec);
      // The lookup resolves the master VM over the live connection, so the connection must exist
      // first; the lock is created from that VM's core properties and this task's class.
      LockManager.InterTaskLock imageLinkReadLock =
            LockManager.createImageLinkLock(InternalVmLookupUtil.getMasterVmCoreProperties(vcConnection, lookupSpec), this.getClass());
      setInterTaskLock(imageLinkReadLock);

      // Actions are added before the state object so that setTotalShares sees every action.
      addActionLinks(build(version));
      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      taskDo.setTotalShares(Util.getTotalShares(getActions()));
      setTaskState(taskDo);
   }

   /*
    * Private helper method which creates one {@link FinalizeSingleCloneTask} per clone to be finalized and
    * wraps them in a single {@link ExecuteMultipleTasksAction}.
     */
   private ActionLink createActionLinkForFinalizeClonesTask() throws CPException {
      List<FinalizeSingleCloneTask> subTasks = new ArrayList<FinalizeSingleCloneTask>();
      SingleCloneFinalizeSpec[] cloneSpecs = finalizeSpec.singleCloneSpecs;
      // An empty singleCloneSpecs array yields no sub-tasks, while a null one throws
      // NullPointerException from the loop; each sub-task receives the whole spec plus its own
      // entry.
      for (SingleCloneFinalizeSpec cloneSpec: cloneSpecs) {
         FinalizeSingleCloneTask subTask = new FinalizeSingleCloneTask(getRequest(),
               vcConnection, finalizeSpec, cloneSpec);
         subTasks.add(subTask);
      }
      ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(
            this, subTasks.toArray(new FinalizeSingleCloneTask[subTasks.size()]), srvEndpoint);
      ActionLink actionLink = new ActionLink(action, null, null, null);
      return actionLink;
   }

   /**
    * Builds the action sequence which executes the sub tasks.
    */
   @Override
   public List<ActionLink> build(VcVersion version) throws CPException {
      // The version is checked again here because build is public and can be called outside the
      // constructor.
      version.validateVersionSupport();
      List<ActionLink> actionLinks = new ArrayList<ActionLink>();
      actionLinks.add(createActionLinkForFinalizeClonesTask());
      return actionLinks;
   }
}
