/*
 * Builds a one-action task that applies a tagging operation to the resources described by a
 * TagResourcesSpec. The constructor resolves a VC connection and a vAPI subsystem from the same
 * VimClientConfig through their factories, validates the VC version, adds the single link returned
 * by build and records a task state whose total shares come from that action. Unlike the sweep
 * tasks, it takes no inter-task lock.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.action.TagManagerAction;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.TagResourcesSpec;
import com.solbevo.daas.cloneprep.vapisubsystem.IVapiSubsystem;
import com.solbevo.daas.cloneprep.vapisubsystem.TaggingOperationType;
import com.solbevo.daas.cloneprep.vapisubsystem.VapiSubsystemFactory;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConnectionFactory;
import com.solbevo.daas.vimclient.VcVersion;
import com.solbevo.daas.vimclient.VimClientConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * This task handles tagging resources.
 */
public class TagManagerTask extends ProgressRegisterableTask implements ActionListGenerator {

   private final IVcConnection vcConnection;
   /**
    * Obtained in the constructor and passed, together with the VC connection, to the tagging
    * action.
    */
   private IVapiSubsystem vapiSubsystem;
   private TagResourcesSpec tagResourceSpec;
   /**
    * Operation kind forwarded unchanged to TagManagerAction together with the spec.
    */
   private TaggingOperationType tagOpType;

   public TagManagerTask(Request pRequest, VimClientConfig vcConfig,
            TagResourcesSpec tagResourceSpec, TaggingOperationType tagOpType)
            throws CPException {
      super(pRequest);

      Assert.notNull(pRequest, "Request is null");
      Assert.notNull(vcConfig, "vcConfig is null");

      // All four fields are set before build is called below, because the action created there
      // reads them.
      this.tagResourceSpec = tagResourceSpec;
      this.tagOpType = tagOpType;

      // The connection must be resolved before the version check below, which reads the VC version
      // from it.
      this.vcConnection = VcConnectionFactory.getInstance().getVcConnection(vcConfig);
      this.vapiSubsystem = VapiSubsystemFactory.getInstance().getVapiSubsystem(vcConfig);

      // get VC version
      VcVersion version = this.vcConnection.getVcVersion();
      version.validateVersionSupport();

      addActionLinks(build(version));

      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), getClass().getSimpleName());
      taskDo.setTotalShares(Util.getTotalShares(getActions()));
      setTaskState(taskDo);
   }

   /**
    * Wraps one TagManagerAction with no pre-execute callback, so the action uses the spec and
    * operation type captured at construction.
    */
   private ActionLink constructActionLinkForAttachTag() throws CPException {
      // Attach a TAG Action
      TagManagerAction attchTagAction = new TagManagerAction(TagManagerTask.this,
               this.vcConnection, this.vapiSubsystem, this.tagResourceSpec, this.tagOpType);
      final ActionLink actionLink = new ActionLink(attchTagAction, null, null, null);
      return actionLink;
   }

   @Override
   public List<ActionLink> build(VcVersion version) throws CPException {
      version.validateVersionSupport();

      List<ActionLink> actionLinks = new ArrayList<ActionLink>();
      // The list always holds exactly one link, so the total shares set in the constructor reflect
      // that single action.
      actionLinks.add(constructActionLinkForAttachTag());

      return actionLinks;
   }
}
