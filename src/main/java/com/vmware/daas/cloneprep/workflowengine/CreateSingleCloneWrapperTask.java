package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupUtil;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.CloneProvisioningSpec;
import com.vmware.daas.cloneprep.service.SingleCloneCreationSpec;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.vimclient.VcVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Wrapper task wrapping subtasks like InternalVmLookupTask and
 * CreateSingleCloneTask
 */
public class CreateSingleCloneWrapperTask extends ProvisioningWrapperTask {

   private final CloneProvisioningSpec provSpec;

   private final SingleCloneCreationSpec singleCloneCreationSpec;

   /**
    * Constructor
    *
    * @param request Unique CloneService identifier to distinguish between tasks
    * @param vcConnection VC connection against which operations are to be done
    * @param isLC True if linked clones are to be provisioned
    * @param provSpec CloneProvision spec
    * @param singleCloneCreationSpec SingleClone creation spec
    *
    * @throws CPException
    */
   public CreateSingleCloneWrapperTask(
         final Request request,
         final IVcConnection vcConnection,
         final boolean isLC,
         final CloneProvisioningSpec provSpec,
         final SingleCloneCreationSpec singleCloneCreationSpec)
               throws CPException {
      super(request, vcConnection, isLC);

      // Both specs must be assigned before build is called below, because build reads them from
      // the fields.
      Assert.notNull(provSpec, "CloneProvisioningSpec is null");
      this.provSpec = provSpec;

      Assert.notNull(singleCloneCreationSpec, "SingleCloneCreationSpec is null");
      this.singleCloneCreationSpec = singleCloneCreationSpec;

      // create the necessary lookup spec
      this.lookupSpec = InternalVmLookupUtil.fromProvisionSpec(provSpec);

      // create list of subtask looks up
      this.addActionLinks(this.build(this.vcConnection.getVcVersion()));

      // generate lock to be held while accessing internal VM in link clone mode
      final LockManager.InterTaskLock imageLinkReadLock =
            LockManager.createImageLinkLock(
                  InternalVmLookupUtil.getMasterVmCoreProperties(this.vcConnection, this.lookupSpec),
                  this.getClass());
      // The lock is derived from master VM properties resolved through lookupSpec, so lookupSpec
      // must already be set above.
      this.setInterTaskLock(imageLinkReadLock);

      // create task state
      final TaskStateDo taskDo =
            new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      // Shares are counted from the actions already added, so this must follow addActionLinks.
      taskDo.setTotalShares(Util.getTotalShares(this.getActions()));
      this.setTaskState(taskDo);
   }

   /*
    * (non-Javadoc)
    *
    * @seecom.vmware.daas.cloneprep.workflowengine.ActionListGenerator#build(com.vmware.daas.
    * vimclient.VcVersion)
    */
   @Override
   public List<ActionLink> build(
         final VcVersion version)
               throws CPException {
      // Unsupported versions fail before any action is built.
      version.validateVersionSupport();
      final List<ActionLink> actionLinks = new ArrayList<ActionLink>();

      // The internal VM lookup is added first, ahead of the single clone creation link.
      actionLinks.add(this.createActionLinkForInternalVmsLookup());
      actionLinks
            .add(this.createActionLinkForCreateSingleCloneTask(this, this.provSpec, this.singleCloneCreationSpec));
      return actionLinks;
   }
}
