package com.solbevo.daas.cloneprep.service;

import com.solbevo.daas.cloneprep.annotations.ngvc2vmodl.VmodlOmit;
import com.solbevo.daas.cloneprep.calc.ProvisioningLimitsCalculator;
import com.solbevo.daas.cloneprep.common.BackgroundJobsConfig;
import com.solbevo.daas.cloneprep.common.BackgroundTask;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.FaultUtil;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.request.RequestManager;
import com.solbevo.daas.cloneprep.workflowengine.ClonePowerOperationType;
import com.solbevo.daas.cloneprep.workflowengine.ClonesPowerOperationTask;
import com.solbevo.daas.cloneprep.workflowengine.DeleteClonesTask;
import com.solbevo.daas.cloneprep.workflowengine.ProvisionFullClonesTask;
import com.solbevo.daas.cloneprep.workflowengine.UnprimeCleanupTask;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of CP Service APIs for Full Clones use case.
 */
@VmodlOmit
public class FullClonePrepServiceImpl extends ClonePrepVcServiceImpl implements ClonePrepService {
   /**
    * Unsupported operations throw UnsupportedOperationFault directly, so they are not logged here
    * and do not pass through FaultUtil.
    */
   private static final CPLogger logger = new CPLogger(FullClonePrepServiceImpl.class);

   /**
    * Primes the Resources on the virtual/cloud infrastructure.
    * 
    * @param primingSpec
    * @param rpListener
    * @return
    * @throws ClonePrepInvalidParamFault
    * @throws ClonePrepFault
    */
   @Override
   public String primeResources(ResourcePrimingSpec primingSpec, RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      throw new UnsupportedOperationFault("Priming is unsupported for Full Clones");
   }

   /**
    * Un-Primes the Resources on the virtual/cloud infrastructure.
    * 
    * @param unprimingSpec
    * @param rpListener
    * @return
    * @throws ClonePrepInvalidParamFault
    * @throws ClonePrepFault
    */
   @Override
   public String unprimeResources(ResourcePrimingSpec unprimingSpec, RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {

      // Only the unprimeCleanup branch sits inside the try. A null unprimingSpec fails at the next
      // line inside it, so it is logged and converted by FaultUtil.toCPFault.
      try {
         // A null templateSpec or unprimeCleanup set to false skips this branch and ends at the
         // UnsupportedOperationFault below. That fault is thrown as is, not logged or converted.
         if (unprimingSpec.templateSpec != null && unprimingSpec.templateSpec.unprimeCleanup) {
            // This is a special 'unprimeCleanup' operation to remove all CPService related resources for 
            // this specified template.
            checkInit();
            ClonePrepInputValidator.validate(unprimingSpec.templateSpec);

            final Request request = RequestManager.getInstance().createNewRequest(
                  "unprimeCleanup", RequestType.UNPRIME);
            Assert.notNull(request, "Null request returned by RequestManager");

            logger.info("unprimeCleanup() invoked.  Assigned RequestID: {}",
                  request.getRequestId());

            final UnprimeCleanupTask unprimeCleanupTask = new UnprimeCleanupTask(request, unprimingSpec);
            RequestManager.getInstance().runRequest(request, unprimeCleanupTask, rpListener);

            return request.getRequestId();
         }
      } catch (Exception e) {
         logger.error("Failed to run unprimeCleanup", e);
         throw FaultUtil.toCPFault(e);
      }

      // Reached only when the cleanup branch was not taken. Plain unpriming is never supported for
      // Full Clones.
      throw new UnsupportedOperationFault("Unpriming is unsupported for Full Clones");
   }

   /**
    * Provisions the Clones as per the given spec.
    * 
    * @param provisionSpec
    * @param rpListener
    * @return
    * @throws ClonePrepInvalidParamFault
    * @throws ClonePrepFault
    */
   @Override
   public String provisionClones(CloneProvisioningSpec provisionSpec, RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {

      try {
         // The init check and validation must stay ahead of createNewRequest, so a rejected call
         // leaves no request behind. Every exception, validation faults included, leaves through
         // FaultUtil.toCPFault.
         checkInit();
         ClonePrepInputValidator.validate(provisionSpec, true);

         final Request request = RequestManager.getInstance().createNewRequest(
               "provisionFullClones", RequestType.PROVISION);
         Assert.notNull(request, "Null request returned by RequestManager");

         logger.info("provisionClones() invoked.  Assigned RequestID: {}",
               request.getRequestId());

         final ProvisionFullClonesTask provisionTask = new ProvisionFullClonesTask(request, provisionSpec);
         RequestManager.getInstance().runRequest(request, provisionTask, rpListener);

         // Callers track the provisioning task by this ID.
         return request.getRequestId();
      } catch (Exception e) {
         logger.error("Failed to provisionClones", e);
         throw FaultUtil.toCPFault(e);
      }
   }
   
   /**
    * Finalize the Clones as per the given spec.
    * 
    * @param finalizeSpec
    * @param rpListener
    * @return
    * @throws ClonePrepInvalidParamFault
    * @throws ClonePrepFault
    */
   @Override
   public String finalizeClones(CloneFinalizeSpec finalizeSpec, RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      throw new UnsupportedOperationFault("Finalize is unsupported for Full Clones");
   }

   /**
    * Activates the provided clones.
    * 
    * @param activateSpec
    * @param rpListener
    * @return
    * @throws ClonePrepInvalidParamFault
    * @throws ClonePrepFault
    */
   @Override
   public String activateClones(CloneActivationSpec activateSpec, RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      try {
         // The same order is kept as in provisionClones: init check, validation, then request
         // creation.
         checkInit();
         ClonePrepInputValidator.validate(activateSpec);

         final Request request = RequestManager.getInstance().createNewRequest(
               "activateFullClones", RequestType.ACTIVATE);
         Assert.notNull(request, "Null request returned by RequestManager");

         logger.info("activateClones() invoked.  Assigned RequestID: {}",
               request.getRequestId());

         // Activation is a power-on. ClonesPowerOperationTask also serves shutdown, power-off and
         // restart; only the ClonePowerOperationType passed in differs.
         final ClonesPowerOperationTask powerOpTask = new ClonesPowerOperationTask(request, activateSpec,
               ClonePowerOperationType.POWERON);
         RequestManager.getInstance().runRequest(request, powerOpTask, rpListener);

         return request.getRequestId();
      } catch (Exception e) {
         logger.error("Failed to activateClones", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   /**
    * Shuts down the VMs present in the given {@link CloneActivationSpec}
    * in a graceful manner.
    * 
    * @return Request Id to track the status of this request
    * 
    * @throws ClonePrepInvalidParamFault
    */
   @Override
   public String shutdownClones(CloneActivationSpec activationSpec, RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      try {
         checkInit();
         ClonePrepInputValidator.validate(activationSpec);

         final Request request = RequestManager.getInstance().createNewRequest(
               "shutdownFullClones", RequestType.SHUTDOWN);
         Assert.notNull(request, "Null request returned by RequestManager");

         logger.info("shutdownClones() invoked.  Assigned RequestID: {}",
               request.getRequestId());

         // SHUTDOWN is the graceful stop. powerOffClones uses POWEROFF with the same spec type.
         final ClonesPowerOperationTask powerOpTask = new ClonesPowerOperationTask(request, activationSpec,
               ClonePowerOperationType.SHUTDOWN);

         RequestManager.getInstance().runRequest(request, powerOpTask, rpListener);

         return request.getRequestId();
      } catch (Exception e) {
         logger.error("Failed to shutdown Clones", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   /**
    * Power off the VMs present in the given {@link CloneActivationSpec}
    * 
    * @return Request Id to track the status of this request
    * 
    * @throws ClonePrepInvalidParamFault
    */
   @Override
   public String powerOffClones(CloneActivationSpec activationSpec,
         RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault {
      try {
         checkInit();
         ClonePrepInputValidator.validate(activationSpec);

         final Request request = RequestManager.getInstance().createNewRequest(
               "powerOffFullClones", RequestType.POWEROFF);
         Assert.notNull(request, "Null request returned by RequestManager");

         logger.info("powerOffClones() invoked.  Assigned RequestID: {}",
               request.getRequestId());

         final ClonesPowerOperationTask powerOpTask = new ClonesPowerOperationTask(request, activationSpec,
               ClonePowerOperationType.POWEROFF);

         RequestManager.getInstance().runRequest(request, powerOpTask, rpListener);

         return request.getRequestId();
      } catch (Exception e) {
         logger.error("Failed to powerOff Clones", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   /**
    * Restart the VMs present in the given {@link CloneActivationSpec}
    * 
    * @param activationSpec
    * @param rpListener
    * @return
    * @throws ClonePrepInvalidParamFault
    * @throws ClonePrepFault
    */
   @Override
   public String restartClones(CloneActivationSpec activationSpec,
         RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault {
      try {
         checkInit();
         ClonePrepInputValidator.validate(activationSpec);

         final Request request = RequestManager.getInstance().createNewRequest(
               "restartFullClones", RequestType.RESTART);
         Assert.notNull(request, "Null request returned by RequestManager");

         logger.info("restartClones() invoked.  Assigned RequestID: {}",
               request.getRequestId());

         // Restart maps to REBOOT.
         final ClonesPowerOperationTask powerOpTask = new ClonesPowerOperationTask(request, activationSpec,
               ClonePowerOperationType.REBOOT);

         RequestManager.getInstance().runRequest(request, powerOpTask, rpListener);

         return request.getRequestId();
      } catch (Exception e) {
         logger.error("Failed to restart Clones", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   /**
    * Resync the VMs present in the given {@link CloneResyncSpec}
    * 
    * @param resyncSpec
    * @param rpListener
    * @return
    * @throws ClonePrepInvalidParamFault
    * @throws ClonePrepFault
    */
   @Override
   public String resyncClones(CloneResyncSpec resyncSpec, RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      throw new UnsupportedOperationFault("Resync is unsupported for Full Clones");
   }

   /**
    * Deletes the VMs present in the given {@link CloneDeleteSpec}
    * 
    * @param deleteSpec
    * @param rpListener
    * @return
    * @throws ClonePrepInvalidParamFault
    * @throws ClonePrepFault
    */
   @Override
   public String deleteClones(CloneDeleteSpec deleteSpec, RequestProgressListener rpListener)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      // A RequestType.DELETE request is created only after the delete spec passes validation.
      try {
         checkInit();
         ClonePrepInputValidator.validate(deleteSpec);

         final Request request = RequestManager.getInstance().createNewRequest(
               "deleteFullClones", RequestType.DELETE);
         Assert.notNull(request, "Null request returned by RequestManager");

         logger.info("deleteClones() invoked.  Assigned RequestID: {}",
               request.getRequestId());

         final DeleteClonesTask deleteClonesTask = new DeleteClonesTask(request, deleteSpec);
         RequestManager.getInstance().runRequest(request, deleteClonesTask, rpListener);

         return request.getRequestId();
      } catch (Exception e) {
         logger.error("Failed to deleteClones", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   /**
    * Gets the provision limits for the given VcClusters for 
    * the given template (UUID and version tag).
    * 
    * @param limitsSpec
    * @return
    */
   @Override
   public Map<String, Integer> getProvisionLimits(ProvisioningLimitsSpec limitsSpec) {
      // Logged at trace level before validation, so a null spec is logged too.
      logger.trace("getProvisionLimits() invoked with limitsSpec: {}", limitsSpec);

      // Unlike the request-based operations, this neither calls checkInit nor throws. Any failure,
      // including a null or invalid spec, yields an empty map, so an empty result can mean an
      // error.
      try {
         ClonePrepInputValidator.validate(limitsSpec);

         final ProvisioningLimitsCalculator provisioningLimitsCalculator =
               new ProvisioningLimitsCalculator(limitsSpec);
         return provisioningLimitsCalculator.getProvisionLimits();
      } catch (Exception e) {
         logger.error("Failed to compute provision limits for {}: {}", limitsSpec, e.getMessage());
         // The error line carries only the message. The stack trace is logged only when debug is
         // enabled.
         if (logger.isDebugEnabled()) {
            logger.debug("Failed to compute provision limits for : " + limitsSpec, e);
         }
         return Collections.emptyMap();
      }
   }

   @Override
   public void disableBackgroundTasks(String tasks) {
      // The task string is parsed by BackgroundTask.getBackgroundTasks. This call is outside any
      // try, so its exceptions reach the caller unconverted.
      Set<BackgroundTask> bckTasks = BackgroundTask.getBackgroundTasks(tasks);
      BackgroundJobsConfig config = BackgroundJobsConfig.getInstance();
      config.disableTasks(bckTasks);
   }

   @Override
   public void enableBackgroundTasks(String tasks) {
      // Same parsing and propagation as disableBackgroundTasks.
      Set<BackgroundTask> bckTasks = BackgroundTask.getBackgroundTasks(tasks);
      BackgroundJobsConfig config = BackgroundJobsConfig.getInstance();
      config.enableTasks(bckTasks);
   }

   /**
    * Cleans up all the parents of resources provisioned by Cloneprep
    * which no longer have clones associated with them
    *
    * @param vcSpec
    * @param rpListener
    * @return
    * @throws ClonePrepInvalidParamFault
    * @throws ClonePrepFault
    */

   @Override
   public String cleanupParents(VcConfig.VcConnectionSpec vcSpec,  RequestProgressListener rpListener) 
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      throw new UnsupportedOperationFault("Cleanup parents is unsupported for Full Clones");
   }

    /**
     * Create a snapshot for the latest resource parent of a particular template.
     *
     * @param ssSpec 
     * @param rpListener
     *
     * @return
     * @throws ClonePrepInvalidParamFault
     * @throws ClonePrepFault
     */

   @Override
   public String createSnapshot(SnapshotSpec ssSpec, RequestProgressListener rpListener) throws 
          ClonePrepInvalidParamFault, ClonePrepFault {
      throw new UnsupportedOperationFault("Create snapshot is unsupported for Full Clones");
   }

   /**
    * tags the resources with the provided tags
    */

   @Override
   public String tagResources(TagResourcesSpec tagVmSpec, RequestProgressListener rpListener) 
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      throw new UnsupportedOperationFault("Tag resources is unsupported for Full Clones");
   }

   /**
    * untags the resources with the provided tags
    */

   @Override
   public String untagResources(TagResourcesSpec tagVmSpec, RequestProgressListener rpListener) 
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      throw new UnsupportedOperationFault("Untag resources is unsupported for Full Clones");
   }
}
