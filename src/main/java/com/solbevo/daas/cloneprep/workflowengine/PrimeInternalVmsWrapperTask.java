/*
 * Primes internal VMs for several lookup specs by running two actions of PrimeInternalVmsTask
 * children. The first runs one child in internal-template-only mode using the first lookup spec.
 * The second runs one full child per lookup spec, each building replicas and parents. An
 * inter-task lock is built from the master VM's deployment properties for the first spec.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.internalvm.InternalVmLookupSpec;
import com.solbevo.daas.cloneprep.internalvm.InternalVmLookupUtil;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.ResourcePrimingSpec;
import com.solbevo.daas.cloneprep.service.VcConfig;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConnectionFactory;
import com.solbevo.daas.vimclient.VcVersion;
import com.solbevo.daas.vimclient.VimClientConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PrimeInternalVmsWrapperTask extends Task implements ActionListGenerator {
   private final IVcConnection vcConnection;
   private final ServiceEndPoint srvEndpoint;
   private VcConfig.VcConnectionSpec vcSpec;
   private final ResourcePrimingSpec primeSpec;
   private final InternalVmLookupSpec[] lookupSpecs;
   private final boolean tagAsPrimed;
   private final boolean createParents;
   private DebugSettingHelper debugSetting;

   public PrimeInternalVmsWrapperTask(Request request, ResourcePrimingSpec primeSpec, boolean tagAsPrimed, InternalVmLookupSpec[] lookupSpecs, boolean createParents, DebugSettingHelper debugSetting) throws CPException {
      super(request);
      Assert.notNull(primeSpec, "ResourcePrimingSpec is null");
      this.primeSpec = primeSpec;
      this.vcSpec = primeSpec.vcConnSpec;
      this.tagAsPrimed = tagAsPrimed;
      this.createParents = createParents;
      // At least one spec is required because the first entry is read for the template child and
      // the lock.
      Assert.notNullOrEmpty(lookupSpecs, "LookupSpecs is null or empty");
      this.lookupSpecs = lookupSpecs;
      // Not checked here; each child asserts that it and its effective input are non-null, so a
      // null fails while building.
      this.debugSetting = debugSetting;
      VimClientConfig vcConfig = new VimClientConfig(this.vcSpec.vcConnId.urlEndPoint, this.vcSpec.vcConnId.userName, this.vcSpec.password, true, this.vcSpec.sslCertThumbprint, this.vcSpec.sslCertThumbprintAlgo, this.vcSpec.computePolicies, this.vcSpec.featureSet, Boolean.TRUE.equals(this.vcSpec.parentsDisabled));
      this.vcConnection = VcConnectionFactory.getInstance().getVcConnection(vcConfig);
      Assert.notNull(this.vcConnection, "vcConnection is null");
      this.srvEndpoint = new ServiceEndPoint(ServiceEndPoint.ServiceEndPointType.Other, this.vcSpec.vcConnId.urlEndPoint);
      // Building constructs every child task now, and each child builds its own action list in its
      // constructor.
      this.addActionLinks(this.build(this.vcConnection.getVcVersion()));
      // The lock key comes from the master VM's deployment properties as found through the first
      // lookup spec only.
      this.setInterTaskLock(LockManager.createImageLinkLock(InternalVmLookupUtil.getMasterVmAllDeploymentProperties(vcConnection, lookupSpecs[0]), this.getClass()));
      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      taskDo.setTotalShares(Util.getInitialSharesForDynamicTask());
      this.setTaskState(taskDo);
   }

   private ActionLink createActionLinkForInternalTemplate() throws CPException {
      // createParents false and doItOnly true: this child runs only folder creation, lookup and
      // internal template preparation.
      PrimeInternalVmsTask primeItTask = new PrimeInternalVmsTask(this.getRequest(), this.primeSpec, this.tagAsPrimed, this.lookupSpecs[0], false, true, this.debugSetting);
      ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this, new PrimeInternalVmsTask[]{primeItTask}, this.srvEndpoint);
      ActionLink actionLink = new ActionLink(action, null, null, null);
      return actionLink;
   }

   private ActionLink createActionLinkForReplicaAndParent() throws CPException {
      List<PrimeInternalVmsTask> primeTasks = new ArrayList<>();

      for (InternalVmLookupSpec lookupSpec : this.lookupSpecs) {
         // doItOnly false: each child still runs its own folder, lookup and internal template
         // steps before its replicas and parents.
         PrimeInternalVmsTask primeItTask = new PrimeInternalVmsTask(this.getRequest(), this.primeSpec, this.tagAsPrimed, lookupSpec, this.createParents, false, this.debugSetting);
         primeTasks.add(primeItTask);
      }

      // All per-spec children share one action, as opposed to the single-child template action.
      ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this, primeTasks.toArray(new PrimeInternalVmsTask[primeTasks.size()]), this.srvEndpoint);
      ActionLink actionLink = new ActionLink(action, null, null, null);
      return actionLink;
   }

   @Override
   public List<ActionLink> build(VcVersion version) throws CPException {
      version.validateVersionSupport();
      List<ActionLink> links = new ArrayList<>();
      // The template link is listed before the replica and parent link.
      links.add(this.createActionLinkForInternalTemplate());
      links.add(this.createActionLinkForReplicaAndParent());
      return links;
   }
}
