/*
 * Declares the clone lifecycle operations: priming and unpriming resources, provisioning,
 * finalizing, power actions, resync, delete, tagging and snapshots. Each long-running operation
 * takes a spec plus a RequestProgressListener and returns a String. The progress queries,
 * profiling and cancel calls take a String requestId and hand back RequestProgress records.
 * initialize takes a ClonePrepServiceInitSpec and is paired with teardown. Failures surface as
 * ClonePrepFault subtypes.
 */
package com.vmware.daas.cloneprep.service;

import java.util.List;
import java.util.Map;

public interface ClonePrepService {
   String primeResources(ResourcePrimingSpec primingSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault;

   String unprimeResources(ResourcePrimingSpec unprimingSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault;

   String provisionClones(CloneProvisioningSpec provisionSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault;

   String finalizeClones(CloneFinalizeSpec finalizeSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault;

   String activateClones(CloneActivationSpec activateSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault;

   /**
    * Shutdown, power-off and restart reuse CloneActivationSpec, so one spec shape drives every
    * power action after activation.
    */
   String shutdownClones(CloneActivationSpec activationSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault;

   String powerOffClones(CloneActivationSpec activationSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault;

   String restartClones(CloneActivationSpec activationSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault;

   String resyncClones(CloneResyncSpec resyncSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault;

   String deleteClones(CloneDeleteSpec deleteSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault;

   /**
    * Unlike the other clone operations, listing takes no listener and returns its result directly.
    */
   List<CloneInfo> listClones(CloneInfoSpec cloneInfoSpec) throws ClonePrepInvalidParamFault, ClonePrepFault;

   /**
    * Declares no faults, unlike almost every other method here.
    */
   Map<String, Integer> getProvisionLimits(ProvisioningLimitsSpec limitsSpec);

   /**
    * The tasks to disable are passed as one String, not as a collection; enableBackgroundTasks
    * takes the same shape.
    */
   void disableBackgroundTasks(String tasks);

   void enableBackgroundTasks(String tasks);

   /**
    * Takes only a VC connection spec, so its scope is that whole connection rather than a template
    * or clone set.
    */
   String cleanupParents(VcConfig.VcConnectionSpec vcSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault;

   String createSnapshot(SnapshotSpec ssSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault;

   String tagResources(TagResourcesSpec tagVmSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault;

   String untagResources(TagResourcesSpec tagVmSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault;

   void initialize(ClonePrepServiceInitSpec initSpec) throws ClonePrepInvalidParamFault, InitializationFault;

   void teardown();

   String getVersion();

   /**
    * hasVersion and waitTimeout are plain ints, and this is the only method that declares
    * ClonePrepProgressTimeoutFault.
    */
   RequestProgress getRequestProgress(String requestId, int hasVersion, int waitTimeout) throws ClonePrepInvalidParamFault, ClonePrepProgressTimeoutFault, ClonePrepFault;

   String getRequestProfiling(String requestId) throws ClonePrepInvalidParamFault, ClonePrepFault;

   RequestProgress[] getAllRequests() throws ClonePrepFault;

   /**
    * Returns the request's RequestProgress rather than void.
    */
   RequestProgress cancelRequest(String requestId) throws ClonePrepInvalidParamFault, ClonePrepFault;

   void shutdownVc(VcConfig.VcConnectionSpec vcSpec);
}
