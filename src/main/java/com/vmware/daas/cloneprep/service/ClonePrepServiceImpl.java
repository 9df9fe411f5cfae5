/*
 * Exposes the clone-preparation service API as a set of methods that all report failure in one
 * way. Each mutating operation first calls the inherited checkInit. Most then validate their spec
 * with ClonePrepInputValidator. Each asks the RequestManager singleton for a new Request, builds
 * the matching workflow task and passes the request, task and listener to runRequest, then returns
 * the request ID. listClones instead queries a vCenter connection directly and builds CloneInfo
 * records. getProvisionLimits delegates to ProvisioningLimitsCalculator, and the enable/disable
 * methods toggle BackgroundJobsConfig. Failures in the request-based methods and listClones are
 * logged and rethrown through FaultUtil.toCPFault.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOmit;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.calc.ProvisioningLimitsCalculator;
import com.vmware.daas.cloneprep.common.BackgroundJobsConfig;
import com.vmware.daas.cloneprep.common.BackgroundTask;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.FaultUtil;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.request.RequestManager;
import com.vmware.daas.cloneprep.vapisubsystem.TaggingOperationType;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcConnectionFactory;
import com.vmware.daas.cloneprep.workflowengine.ClonePowerOperationType;
import com.vmware.daas.cloneprep.workflowengine.ClonesPowerOperationTask;
import com.vmware.daas.cloneprep.workflowengine.CreateSnapshotTask;
import com.vmware.daas.cloneprep.workflowengine.DeleteClonesTask;
import com.vmware.daas.cloneprep.workflowengine.FinalizeClonesTask;
import com.vmware.daas.cloneprep.workflowengine.ForceSweepAllParentVmsTask;
import com.vmware.daas.cloneprep.workflowengine.PrimeResourcesTask;
import com.vmware.daas.cloneprep.workflowengine.ProvisionClonesTask;
import com.vmware.daas.cloneprep.workflowengine.ResyncClonesTask;
import com.vmware.daas.cloneprep.workflowengine.TagManagerTask;
import com.vmware.daas.cloneprep.workflowengine.UnprimeResourcesTask;
import com.vmware.daas.vimclient.VimClientConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Concrete service implementation; connection handling and checkInit come from
 * ClonePrepVcServiceImpl, and every public method here builds on that inherited state.
 */
@VmodlOmit
public class ClonePrepServiceImpl extends ClonePrepVcServiceImpl implements ClonePrepService {

   /**
    * One static logger shared by all instances; every catch block logs through it before
    * converting or swallowing the exception.
    */
   private static final CPLogger logger = new CPLogger(ClonePrepServiceImpl.class);

   /**
    * Leaves all initialisation to the superclass constructor; checkInit in each API method is what
    * guards against use before the service is ready.
    */
   public ClonePrepServiceImpl() {
      super();
   }

   // ----- Public API methods start here -----

   /**
    * @see ClonePrepService#primeResources(ResourcePrimingSpec, RequestProgressListener)
    *
    */
   @Override
   public String primeResources(ResourcePrimingSpec primingSpec,
         RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault {

      try {
         // checkInit runs before validation and before a request is created, so an uninitialised
         // service fails without consuming a request ID.
         checkInit();
         // The second argument is false here, while unprimeResources passes true for the same spec
         // type, so one validator covers both directions.
         ClonePrepInputValidator.validate(primingSpec, false);
         Request request = RequestManager.getInstance().createNewRequest("primeResources", RequestType.PRIME);
         // If the manager returns null, the Assert throws inside the try block, so the caller
         // receives it converted by FaultUtil.toCPFault like any other failure.
         Assert.notNull(request, "Null request returned by RequestManager");

         logger.info("primeResources() invoked.  Assigned RequestID: " + request.getRequestId());

         // The task captures the request and spec; the two boolean flags are fixed for this public
         // entry point.
         PrimeResourcesTask primeTask = new PrimeResourcesTask(request, primingSpec, true, false);

         // The request ID is returned only after runRequest returns; any exception thrown by
         // runRequest goes to the catch below instead.
         RequestManager.getInstance().runRequest(request, primeTask, rpListener);


         return request.getRequestId();
      } catch (Exception e) {
         // Every exception, including the invalid-parameter fault from validation, passes through
         // FaultUtil.toCPFault before reaching the caller.
         logger.error("Failed to primeResource", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   /**
    * @see ClonePrepService#unprimeResources(ResourcePrimingSpec, RequestProgressListener)
    */
   @Override
   public String unprimeResources(ResourcePrimingSpec unprimingSpec,
         RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault {

      try {
         checkInit();
         // Passing true selects the unpriming variant of the same validation used by
         // primeResources.
         ClonePrepInputValidator.validate(unprimingSpec, true);
         Request request = RequestManager.getInstance().createNewRequest("unprimeResources",
                 RequestType.UNPRIME);
         Assert.notNull(request, "Null request returned by RequestManager");

         logger.info("unprimeResources() invoked.  Assigned RequestID: " + request.getRequestId());

         // Unlike PrimeResourcesTask, this task takes no extra flags, only the request and spec.
         UnprimeResourcesTask unprimeTask = new UnprimeResourcesTask(request, unprimingSpec);
         RequestManager.getInstance().runRequest(request, unprimeTask, rpListener);

         return request.getRequestId();
      } catch (Exception e) {
         logger.error("Failed to unprimeResources", e);
         throw FaultUtil.toCPFault(e);
      }

   }

   /**
    * @see ClonePrepService#provisionClones(CloneProvisioningSpec, RequestProgressListener)
    */
   @Override
   public String provisionClones(CloneProvisioningSpec provisionSpec,
         RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault {

      try {
         checkInit();
         // Provisioning uses the single-argument validate overload for CloneProvisioningSpec.
         ClonePrepInputValidator.validate(provisionSpec);
         Request request = RequestManager.getInstance().createNewRequest("provisionClones", RequestType.PROVISION);
         Assert.notNull(request, "Null request returned by RequestManager");

         logger.info("provisionClones() invoked.  Assigned RequestID: " + request.getRequestId());

         // The spec is handed to the task whole; this method does no further inspection of it.
         ProvisionClonesTask provisionTask = new ProvisionClonesTask(request, provisionSpec);
         RequestManager.getInstance().runRequest(request, provisionTask, rpListener);

         return request.getRequestId();
      } catch (Exception e) {
         logger.error("Failed to provisionClones", e);
         throw FaultUtil.toCPFault(e);
      }

   }

   /**
    * @see ClonePrepService#finalizeClones(CloneFinalizeSpec, RequestProgressListener)
    */
   @Override
   public String finalizeClones(CloneFinalizeSpec finalizeSpec,
         RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault {
      try {
         checkInit();
         ClonePrepInputValidator.validate(finalizeSpec);
         Request request = RequestManager.getInstance().createNewRequest("finalizeClones", RequestType.FINALIZE);
         Assert.notNull(request, "Null request returned by RequestManager");

         // This line uses a {} placeholder, while the neighbouring methods build the message by
         // string concatenation.
         logger.info("finalizeClones() invoked.  Assigned RequestID: {}",request.getRequestId());

         FinalizeClonesTask finalizeTask = new FinalizeClonesTask(request, finalizeSpec);
         RequestManager.getInstance().runRequest(request, finalizeTask, rpListener);

         return request.getRequestId();
      } catch (Exception e) {
         logger.error("Failed to finalizeClones", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   /**
    * @see ClonePrepService#activateClones(CloneActivationSpec, RequestProgressListener)
    */
   @Override
   public String activateClones(CloneActivationSpec activateSpec,
         RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault {

      try {
         checkInit();
         ClonePrepInputValidator.validate(activateSpec);
         Request request = RequestManager.getInstance().createNewRequest("activateClones", RequestType.ACTIVATE);
         Assert.notNull(request, "Null request returned by RequestManager");

         logger.info("activateClones() invoked.  Assigned RequestID: " + request.getRequestId());

         // Activation, shutdown, power-off and restart all use ClonesPowerOperationTask; only the
         // request name, RequestType and ClonePowerOperationType differ, here POWERON.
         ClonesPowerOperationTask powerOpTask = new ClonesPowerOperationTask(request, activateSpec, ClonePowerOperationType.POWERON);
         RequestManager.getInstance().runRequest(request, powerOpTask, rpListener);

         return request.getRequestId();
      } catch (Exception e) {
         logger.error("Failed to provisionClones", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   /**
    * @see ClonePrepService#shutdownClones(CloneActivationSpec, RequestProgressListener)
    */
   @Override
   public String shutdownClones(CloneActivationSpec activationSpec, RequestProgressListener rpListener)
                                                      throws ClonePrepInvalidParamFault, ClonePrepFault  {
      try {
         checkInit();
         // Shutdown reuses CloneActivationSpec and its validator, so the same input rules apply as
         // for activation.
         ClonePrepInputValidator.validate(activationSpec);
         Request request = RequestManager.getInstance().createNewRequest("shutdownClones", RequestType.SHUTDOWN);
         Assert.notNull(request, "Null request returned by RequestManager");

         logger.info("shutdownClones() invoked.  Assigned RequestID: " + request.getRequestId());

         // SHUTDOWN is a separate operation type from POWEROFF below, each with its own
         // RequestType.
         ClonesPowerOperationTask powerOpTask = new ClonesPowerOperationTask(request, activationSpec, ClonePowerOperationType.SHUTDOWN);
         RequestManager.getInstance().runRequest(request, powerOpTask, rpListener);

         return request.getRequestId();
      } catch (Exception e) {
         logger.error("Failed to shutdown Clones", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   /**
    * @see ClonePrepService#powerOffClones(CloneActivationSpec, RequestProgressListener)
    */
   @Override
   public String powerOffClones(CloneActivationSpec activationSpec, RequestProgressListener rpListener)
                                                throws ClonePrepInvalidParamFault, ClonePrepFault {
      try {
         checkInit();
         ClonePrepInputValidator.validate(activationSpec);
         Request request = RequestManager.getInstance().createNewRequest("powerOffClones", RequestType.POWEROFF);
         Assert.notNull(request, "Null request returned by RequestManager");

         logger.info("powerOffClones() invoked.  Assigned RequestID: " + request.getRequestId());

         // POWEROFF pairs with RequestType.POWEROFF; the task decides how each type is carried
         // out.
         ClonesPowerOperationTask powerOpTask = new ClonesPowerOperationTask(request, activationSpec, ClonePowerOperationType.POWEROFF);
         RequestManager.getInstance().runRequest(request, powerOpTask, rpListener);

         return request.getRequestId();
      } catch (Exception e) {
         logger.error("Failed to powerOff Clones", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   @Override
   public String restartClones(CloneActivationSpec activationSpec, RequestProgressListener rpListener)
                                                throws ClonePrepInvalidParamFault, ClonePrepFault {
      try {
         checkInit();
         ClonePrepInputValidator.validate(activationSpec);
         Request request = RequestManager.getInstance().createNewRequest("restartClones", RequestType.RESTART);
         Assert.notNull(request, "Null request returned by RequestManager");

         logger.info("restartClones() invoked.  Assigned RequestID: " + request.getRequestId());

         // Restart maps to ClonePowerOperationType.REBOOT while its request type is RESTART.
         ClonesPowerOperationTask powerOpTask = new ClonesPowerOperationTask(request, activationSpec, ClonePowerOperationType.REBOOT);
         RequestManager.getInstance().runRequest(request, powerOpTask, rpListener);

         return request.getRequestId();
      } catch (Exception e) {
         logger.error("Failed to restart Clones", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   @Override
   public String resyncClones(CloneResyncSpec resyncSpec, RequestProgressListener rpListener)
                                                throws ClonePrepInvalidParamFault, ClonePrepFault {
      try {
         checkInit();
         ClonePrepInputValidator.validate(resyncSpec);
         Request request = RequestManager.getInstance().createNewRequest("resyncClones", RequestType.RESYNC);
         Assert.notNull(request, "Null request returned by RequestManager");

         logger.info("resyncClones() invoked.  Assigned RequestID: " + request.getRequestId());

         // Resync follows the same validate, create, run and return-ID sequence as the other
         // request-based methods.
         ResyncClonesTask resyncTask = new ResyncClonesTask(request, resyncSpec);
         RequestManager.getInstance().runRequest(request, resyncTask, rpListener);

         return request.getRequestId();
      } catch (Exception e) {
         logger.error("Failed to resyncClones", e);
         throw FaultUtil.toCPFault(e);
      }

   }


   @Override
   public String deleteClones(CloneDeleteSpec deleteSpec,
         RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault {
      try {
         checkInit();
         ClonePrepInputValidator.validate(deleteSpec);
         Request request = RequestManager.getInstance().createNewRequest("deleteClones", RequestType.DELETE);
         Assert.notNull(request, "Null request returned by RequestManager");

         logger.info("deleteClones() invoked.  Assigned RequestID: " + request.getRequestId());

         // The delete task receives the validated spec; removal of the clones happens inside the
         // task run by the request manager.
         DeleteClonesTask deleteClonesTask = new DeleteClonesTask(request, deleteSpec);

         RequestManager.getInstance().runRequest(request, deleteClonesTask, rpListener);

         return request.getRequestId();
      }
      catch (Exception e) {
         logger.error("Failed to deleteClones", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   /**
    *
    * @see ClonePrepService#listClones(CloneInfoSpec)
    */
   @Override
   public List<CloneInfo> listClones(CloneInfoSpec cloneInfoSpec) throws ClonePrepInvalidParamFault, ClonePrepFault {
      // The result list is created before the try so the early empty return and the normal return
      // hand back the same list instance.
      final List<CloneInfo> cloneInfoList = new ArrayList<>();
      try {
         checkInit();
         // listClones runs synchronously and creates no Request; the result is built directly from
         // the vCenter connection.
         ClonePrepInputValidator.validate(cloneInfoSpec);
         final VcConfig.VcConnectionSpec vcSpec = cloneInfoSpec.vcConnSpec;
         // The connection config is built field by field from the spec. Boolean.TRUE.equals turns
         // a null parentsDisabled into false, so null and FALSE both give false and only TRUE
         // gives true.
         final VimClientConfig vcConfig = new VimClientConfig(vcSpec.vcConnId.urlEndPoint, vcSpec.vcConnId.userName,
                 vcSpec.password, true, vcSpec.sslCertThumbprint, vcSpec.sslCertThumbprintAlgo,
                 vcSpec.computePolicies, vcSpec.featureSet, Boolean.TRUE.equals(vcSpec.parentsDisabled));
         // The factory hands back the connection for this config; a null result fails the Assert
         // and ends up as a fault.
         IVcConnection vcConnection = VcConnectionFactory.getInstance().getVcConnection(vcConfig);
         Assert.notNull(vcConnection, "Unable to retrieve IVcConnection from factory.");
         logger.debug("Retrieving clone(s) with template ID {} from VC {}", cloneInfoSpec.templateId, vcConnection.getServiceUrl());
         Set<CPVirtualMachine> vms;
         // Lookup by clone UUID is used only when the array is non-null and non-empty. Otherwise
         // every VM for the template is fetched, and the template ID then matters only for the log
         // messages in the UUID branch.
         if (cloneInfoSpec.cloneUUIDs != null && cloneInfoSpec.cloneUUIDs.length != 0) {
            // A HashSet collects the matches, so lookups that return equal VMs are kept once.
            vms = new HashSet<>();
            for (final String cloneUUID : cloneInfoSpec.cloneUUIDs) {
               final CPVirtualMachine vm = vcConnection.getVirtualMachineByCloneUUID(cloneUUID);
               if (vm != null) {
                  vms.add(vm);
               } else {
                  logger.warn("No clone with cloneUUID {} for template {} found on VC {}", cloneUUID, cloneInfoSpec.templateId, vcConnection.getServiceUrl());
               }
            }
         } else {
            vms = vcConnection.getVirtualMachinesForTemplate(cloneInfoSpec.templateId);
         }
         // Finding no VMs is not an error; the caller gets an empty list and a warning is logged.
         if (vms.isEmpty()) {
            logger.warn("No clone(s) with template ID {} found on VC {}", cloneInfoSpec.templateId, vcConnection.getServiceUrl());
            return cloneInfoList;
         }
         Map<String, CPVirtualMachine.VmRuntimeProperties> runtimeProps = null;
         // Extended info costs one bulk query for all matched VMs, keyed by moid, instead of one
         // query per VM.
         if (cloneInfoSpec.requestExtendedInfo) {
            final Set<String> vmMoids = vms.stream().map(vm -> vm.getMoid()).collect(Collectors.toSet());
            // Only runtime.powerState is requested, and it is the only runtime value copied into
            // CloneInfo below.
            final String[] properties = new String[]{ "runtime.powerState" };
            runtimeProps = vcConnection.getVmsRuntimePropertiesMap(vmMoids, Arrays.asList(properties));
         }
         // Result order follows the set's iteration order, which in the UUID branch is not the
         // order of the input array.
         for (final CPVirtualMachine vm : vms) {
            final CloneInfo cloneInfo = new CloneInfo();
            cloneInfo.name = vm.getName();
            cloneInfo.moid = vm.getMoid();
            cloneInfo.instanceUUID = vm.getInstanceUuid();
            cloneInfo.cloneUUID = vm.getCloneUuid();
            cloneInfo.customizationState = vm.getCustomizationState();
            if (cloneInfoSpec.requestExtendedInfo) {
               // The lookup expects the bulk map to hold an entry for every moid that was
               // requested; runtimeProps is non-null here because the same flag guarded its
               // creation.
               final CPVirtualMachine.VmRuntimeProperties runtime = runtimeProps.get(vm.getMoid());
               // The power state is exposed as the string form of the runtime enum value.
               cloneInfo.powerState = runtime.getPowerState().toString();
            }
            cloneInfoList.add(cloneInfo);
         }
         return cloneInfoList;
      }
      catch (Exception e) {
         // The template ID is logged even when the lookup was by clone UUID, and the exception is
         // converted to a fault as in the request-based methods.
         logger.error("Failed to get clones for template {}", cloneInfoSpec.templateId, e);
         throw FaultUtil.toCPFault(e);
      }
   }

   /**
    * @see ClonePrepService#getProvisionLimits(ProvisioningLimitsSpec)
    */
   @Override
   public Map<String, Integer> getProvisionLimits(ProvisioningLimitsSpec limitsSpec) {
      // This method does not call checkInit and never throws; every failure is turned into an
      // empty map.
      logger.trace("getProvisionLimits() invoked with limitsSpec: {}", limitsSpec);
      try {
         ClonePrepInputValidator.validate(limitsSpec);
         // A fresh calculator is built per call from the validated spec, so no limit state is kept
         // between calls.
         ProvisioningLimitsCalculator provisioningLimitsCalculator = new ProvisioningLimitsCalculator(limitsSpec);
         return provisioningLimitsCalculator.getProvisionLimits();
      } catch (Exception e) {
         // At error level only the message is logged; the full stack trace is logged only when
         // debug is enabled.
         logger.error("Failed to compute provision limits for : " + limitsSpec + " : " + e.getMessage());
         if (logger.isDebugEnabled()) {
            logger.debug("Failed to compute provision limits for : " + limitsSpec, e);
         }
         // An empty map is what the caller sees for any failure, including invalid input.
         return Collections.emptyMap();
      }
   }

   /**
    * @see ClonePrepService#disableBackgroundTasks(String)
    */
   @Override
   public void disableBackgroundTasks(String tasks) {

      // The tasks string is turned into a set of BackgroundTask values by getBackgroundTasks.
      // There is no checkInit() or fault conversion here, so any exception reaches the caller
      // unchanged.
      Set<BackgroundTask> bckTasks = BackgroundTask.getBackgroundTasks(tasks);
      BackgroundJobsConfig config = BackgroundJobsConfig.getInstance();
      config.disableTasks(bckTasks);
   }

   /**
    * @see ClonePrepService#enableBackgroundTasks(String)
    */
   @Override
   public void enableBackgroundTasks(String tasks) {

      // Mirrors disableBackgroundTasks: the same string parsing and singleton config, calling
      // enableTasks instead.
      Set<BackgroundTask> bckTasks = BackgroundTask.getBackgroundTasks(tasks);
      BackgroundJobsConfig config = BackgroundJobsConfig.getInstance();
      config.enableTasks(bckTasks);
   }

   /**
    * @see ClonePrepService#cleanupParents
    */
   @Override
   public String cleanupParents(VcConfig.VcConnectionSpec vcSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault,
                                                      ClonePrepFault {

      try {
         checkInit();
         // Parent cleanup uses RequestType.INTERNAL and makes no validator call on vcSpec before
         // using it.
         Request request = RequestManager.getInstance().createNewRequest("cleanupParents", RequestType.INTERNAL);
         Assert.notNull(request, "Null request returned by RequestManager");

         logger.info("cleanupParents() invoked.  Assigned RequestID: " + request.getRequestId());

         // Same config construction as in listClones, including the mapping of null
         // parentsDisabled to false.
         VimClientConfig vcConfig = new VimClientConfig(vcSpec.vcConnId.urlEndPoint, vcSpec.vcConnId.userName,
               vcSpec.password, true, vcSpec.sslCertThumbprint, vcSpec.sslCertThumbprintAlgo,
               vcSpec.computePolicies, vcSpec.featureSet, (Boolean.TRUE.equals(vcSpec.parentsDisabled)));
         // The sweep task receives the connection config directly rather than a spec; its third
         // argument is null.
         ForceSweepAllParentVmsTask cleanupParentsTask = new ForceSweepAllParentVmsTask(request, vcConfig, null);

         RequestManager.getInstance().runRequest(request, cleanupParentsTask, rpListener);

         return request.getRequestId();
      } catch (Exception e) {
         logger.error("Failed to cleanup all the parent vms", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   /**
    * @see ClonePrepService#createSnapshot
    */
   @Override
   public String createSnapshot(SnapshotSpec ssSpec,
                                RequestProgressListener rpListener)
                                throws ClonePrepInvalidParamFault, ClonePrepFault {

      try {
         checkInit();
         // The request is created before ssSpec is read, so a malformed spec is only detected
         // after a request ID has been assigned.
         Request request = RequestManager.getInstance().createNewRequest("createSnapshot", RequestType.INTERNAL);
         Assert.notNull(request, "Null request returned by RequestManager");

         logger.info("createSnapshot() invoked.  Assigned RequestID: " + request.getRequestId());

         VcConfig.VcConnectionSpec vcSpec = ssSpec.vcSpec;

         VimClientConfig vcConfig = new VimClientConfig(vcSpec.vcConnId.urlEndPoint,
               vcSpec.vcConnId.userName,
               vcSpec.password,
               true,
               vcSpec.sslCertThumbprint,
               vcSpec.sslCertThumbprintAlgo,
               vcSpec.computePolicies,
               vcSpec.featureSet,
               (Boolean.TRUE.equals(vcSpec.parentsDisabled)));

         // Only the clone UUID, resource pool moid and activate flag are taken from the spec,
         // along with the connection config built above.
         CreateSnapshotTask createSnapshotTask = new CreateSnapshotTask(request, vcConfig, ssSpec.cloneUuid, ssSpec.rpMoid, ssSpec.activate);

         RequestManager.getInstance().runRequest(request, createSnapshotTask, rpListener);

         return request.getRequestId();
      } catch (Exception e) {
         logger.error("Failed to create the snapshot for the vm", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   @Override
   public String tagResources(TagResourcesSpec tagVmSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault {

      try {

         checkInit();
         // Tagging validates the whole TagResourcesSpec before creating the request, unlike
         // createSnapshot and cleanupParents.
         ClonePrepInputValidator.validate(tagVmSpec);
         // The request name is TagResources, with different capitalisation from the method name.
         Request request = RequestManager.getInstance().createNewRequest("TagResources", RequestType.INTERNAL);
         Assert.notNull(request, "Null request returned by RequestManager");

         logger.info("TagResources() invoked. Assigned RequestID: " + request.getRequestId());

         VcConfig.VcConnectionSpec vcSpec = tagVmSpec.vcSpec;

         VimClientConfig vcConfig = new VimClientConfig(vcSpec.vcConnId.urlEndPoint,
            vcSpec.vcConnId.userName,
            vcSpec.password,
            true,
            vcSpec.sslCertThumbprint,
            vcSpec.sslCertThumbprintAlgo,
            vcSpec.computePolicies,
            vcSpec.featureSet,
            (Boolean.TRUE.equals(vcSpec.parentsDisabled)));

         // Tagging and untagging share TagManagerTask and the same spec type; only the
         // TaggingOperationType argument differs.
         TagManagerTask tagManagerTask = new TagManagerTask(request, vcConfig, tagVmSpec, TaggingOperationType.Tag);

         RequestManager.getInstance().runRequest(request, tagManagerTask, rpListener);

         return request.getRequestId();

      } catch (Exception e) {
         logger.error("Failed to tag resources.", e);
         throw FaultUtil.toCPFault(e);
      }
   }


   @Override
   public String untagResources(TagResourcesSpec tagVmSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault {

      try {

         checkInit();
         ClonePrepInputValidator.validate(tagVmSpec);
         // The request name unTagResources does not match the method name's capitalisation
         // exactly.
         Request request = RequestManager.getInstance().createNewRequest("unTagResources", RequestType.INTERNAL);
         Assert.notNull(request, "Null request returned by RequestManager");

         logger.info("unTagResources() invoked. Assigned RequestID: " + request.getRequestId());

         VcConfig.VcConnectionSpec vcSpec = tagVmSpec.vcSpec;

         VimClientConfig vcConfig = new VimClientConfig(vcSpec.vcConnId.urlEndPoint,
            vcSpec.vcConnId.userName,
            vcSpec.password,
            true,
            vcSpec.sslCertThumbprint,
            vcSpec.sslCertThumbprintAlgo,
            vcSpec.computePolicies,
            vcSpec.featureSet,
            (Boolean.TRUE.equals(vcSpec.parentsDisabled)));

         // Untag passes TaggingOperationType.Untag to the same task class used by tagResources.
         TagManagerTask untagManagerTask = new TagManagerTask(request, vcConfig, tagVmSpec, TaggingOperationType.Untag);

         RequestManager.getInstance().runRequest(request, untagManagerTask, rpListener);

         return request.getRequestId();

      } catch (Exception e) {
         logger.error("Failed to untag resources.", e);
         throw FaultUtil.toCPFault(e);
      }
   }

}
