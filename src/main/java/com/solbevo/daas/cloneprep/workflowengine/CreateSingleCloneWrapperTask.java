/*
 * Sets up a provisioning wrapper task that creates a single clone. The constructor checks both
 * specs, derives the lookup spec from the provisioning spec, and builds the action list: an
 * internal VM lookup, then single-clone creation. It then takes an image-link lock keyed on the
 * master VM's core properties and records task state whose share total comes from those actions.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.internalvm.InternalVmLookupUtil;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.CloneProvisioningSpec;
import com.solbevo.daas.cloneprep.service.SingleCloneCreationSpec;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.vimclient.VcVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CreateSingleCloneWrapperTask extends ProvisioningWrapperTask {

   private final CloneProvisioningSpec provSpec;
   private final SingleCloneCreationSpec singleCloneCreationSpec;

   public CreateSingleCloneWrapperTask(Request request,
                                       IVcConnection vcConnection,
                                       boolean isLC,
                                       CloneProvisioningSpec provSpec,
                                       SingleCloneCreationSpec singleCloneCreationSpec)
         throws CPException {
      super(request, vcConnection, isLC);

      Assert.notNull(provSpec, "CloneProvisioningSpec is null");
      this.provSpec = provSpec;

      Assert.notNull(singleCloneCreationSpec, "SingleCloneCreationSpec is null");
      this.singleCloneCreationSpec = singleCloneCreationSpec;

      // lookupSpec is an inherited field; it must be set here because the lock built below reads
      // it to fetch the master VM's core properties.
      this.lookupSpec        = InternalVmLookupUtil.fromProvisionSpec(provSpec);

      addActionLinks(build(this.vcConnection.getVcVersion()));

      // Lock on the image link.
      LockManager.InterTaskLock imageLinkReadLock =
            LockManager.createImageLinkLock(InternalVmLookupUtil.getMasterVmCoreProperties(this.vcConnection,
                                                                                           lookupSpec),
                                            this.getClass());
      // The lock is set after the actions are built, so a failed master VM lookup happens only
      // once the links exist.
      setInterTaskLock(imageLinkReadLock);

      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      // Shares are summed over getActions(), so this must follow addActionLinks or the total would
      // leave out both links.
      taskDo.setTotalShares(Util.getTotalShares(this.getActions()));
      this.setTaskState(taskDo);
   }

   @Override
   public List<ActionLink> build(VcVersion version)
         throws CPException {
      // The version is checked before any link is built.
      version.validateVersionSupport();

      List<ActionLink> actionLinks = new ArrayList<ActionLink>();

      // Lookup first.
      actionLinks.add(createActionLinkForInternalVmsLookup());
      // Added after the lookup link so the clone step comes second in list order.
      actionLinks.add(createActionLinkForCreateSingleCloneTask(this, this.provSpec,
                                                               this.singleCloneCreationSpec));

      return actionLinks;
   }
}
