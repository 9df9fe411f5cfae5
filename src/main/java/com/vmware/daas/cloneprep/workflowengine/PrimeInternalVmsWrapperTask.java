/*
 * Builds a two-stage task that finds and, where needed, recreates internal VMs on one vCenter. The
 * constructor checks its inputs, gets a connection from the priming spec's connection fields, and
 * registers action links in execution order. The first link runs one PrimeInternalVmsTask for the
 * first lookup spec only. The second link runs one PrimeInternalVmsTask per lookup spec. The
 * constructor also sets an inter-task lock on the first spec's master VM image link and a fresh
 * task state.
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
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;
import com.vmware.daas.cloneprep.service.VcConfig;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcConnectionFactory;
import com.vmware.daas.vimclient.VcVersion;
import com.vmware.daas.vimclient.VimClientConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Wrap task to search for different internal VMs for each InternalVmLookupSpec, and recreate them if necessary
 * by calling PrimeInternalVmsTask separately.
 */
public class PrimeInternalVmsWrapperTask extends Task implements ActionListGenerator {

   /**
    * Obtained once in the constructor and used both to read the vCenter version for build and to
    * resolve the master VM for the lock.
    */
   private final IVcConnection vcConnection;
   /**
    * The same endpoint is handed to both ExecuteMultipleTasksAction instances.
    */
   private final ServiceEndPoint srvEndpoint;

   /** vcSpec and connection */
   private VcConfig.VcConnectionSpec vcSpec;

   /** Resource prime spec */
   private final ResourcePrimingSpec primeSpec;

   /** Lookup spec */
   private final InternalVmLookupSpec[] lookupSpecs;

   /**
    * Passed unchanged to every child PrimeInternalVmsTask in both stages.
    */
   private final boolean tagAsPrimed;
   /**
    * Applied only to second-stage tasks; the first-stage task always receives false in this
    * position.
    */
   private final boolean createParents;

   /** Debug setting for the task */
   private DebugSettingHelper debugSetting;

   public PrimeInternalVmsWrapperTask(
         Request request,
         ResourcePrimingSpec primeSpec,
         boolean tagAsPrimed,
         InternalVmLookupSpec[] lookupSpecs,
         boolean createParents,
         DebugSettingHelper debugSetting)
         throws CPException
   {
      super(request);

      Assert.notNull(primeSpec, "ResourcePrimingSpec is null");
      this.primeSpec = primeSpec;

      // primeSpec must carry a connection spec, because its fields are read directly when the
      // client config is built below.
      this.vcSpec = primeSpec.vcConnSpec;

      this.tagAsPrimed = tagAsPrimed;
      this.createParents = createParents;

      // At least one spec is required, since lookupSpecs[0] drives both the first-stage task and
      // the lock.
      Assert.notNullOrEmpty(lookupSpecs, "LookupSpecs is null or empty");
      this.lookupSpecs = lookupSpecs;

      this.debugSetting = debugSetting;

      // Boolean.TRUE.equals makes a null parentsDisabled count as false, so only an explicit true
      // passes true.
      VimClientConfig vcConfig = new VimClientConfig(
            vcSpec.vcConnId.urlEndPoint,
            vcSpec.vcConnId.userName,
            vcSpec.password,
            true,
            vcSpec.sslCertThumbprint,
            vcSpec.sslCertThumbprintAlgo,
            vcSpec.computePolicies,
            vcSpec.featureSet,
            Boolean.TRUE.equals(vcSpec.parentsDisabled));

      vcConnection = VcConnectionFactory.getInstance().getVcConnection(vcConfig);
      Assert.notNull(vcConnection, "vcConnection is null");

      srvEndpoint = new ServiceEndPoint(
            ServiceEndPoint.ServiceEndPointType.Other,
            vcSpec.vcConnId.urlEndPoint);

      /**
       * Construct action link for each action, then add those action link into the task's action links list.
       * By default, the order of the action links should be in the execution order
       */
      addActionLinks(build(vcConnection.getVcVersion()));

      // lock on the image link of the master VM
      setInterTaskLock(LockManager.createImageLinkLock(
            InternalVmLookupUtil.getMasterVmAllDeploymentProperties(vcConnection, lookupSpecs[0]), this.getClass()));

      // Each instance gets a new random id and the class's simple name, so two wrapper tasks never
      // share a state id.
      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      taskDo.setTotalShares(Util.getInitialSharesForDynamicTask());
      setTaskState(taskDo);
   }

   private ActionLink createActionLinkForInternalTemplate() throws CPException {
      // Unlike the second stage, this passes false and then true for the two boolean flags.
      PrimeInternalVmsTask primeItTask = new PrimeInternalVmsTask(getRequest(),
            primeSpec, tagAsPrimed, lookupSpecs[0], false, true, debugSetting);
      ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this,
            new PrimeInternalVmsTask[] { primeItTask }, srvEndpoint);
      ActionLink actionLink = new ActionLink(action, null, null, null);

      return actionLink;
   }

   private ActionLink createActionLinkForReplicaAndParent() throws CPException {
      List<PrimeInternalVmsTask> primeTasks = new ArrayList<>();

      // One task per spec, in array order; for example, three specs yield three tasks grouped in a
      // single action.
      for (InternalVmLookupSpec lookupSpec : lookupSpecs) {
         PrimeInternalVmsTask primeItTask = new PrimeInternalVmsTask(getRequest(),
               primeSpec, tagAsPrimed, lookupSpec, createParents, false, debugSetting);
         primeTasks.add(primeItTask);
      }

      ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this,
            primeTasks.toArray(new PrimeInternalVmsTask[primeTasks.size()]), srvEndpoint);
      ActionLink actionLink = new ActionLink(action, null, null, null);

      return actionLink;
   }

   @Override
   public List<ActionLink> build(VcVersion version) throws CPException {
      // An unsupported version throws here, before any link is built, so no partial list is
      // registered.
      version.validateVersionSupport();

      List<ActionLink> links = new ArrayList<ActionLink>();

      /**
       * First Action Link, internal Template
       */
      links.add(createActionLinkForInternalTemplate());

      /**
       * Second Action Link, replica and parent
       */
      links.add(createActionLinkForReplicaAndParent());
      // Always exactly two links: the first-stage link at index 0, then the per-spec link.
      return links;
   }

}
