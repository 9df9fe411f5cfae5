/*
 * Contract for the clone provisioning engine. It covers initialization, resource priming, and the
 * clone lifecycle: provision, power actions, delete, finalize, refresh and resync. Every lifecycle
 * call takes its spec and a RequestProgressListener and returns a String. The request queries at
 * the end (progress, profiling, cancel) take a String request id, and getAllRequests lists every
 * request's progress. teardown and shutdownProvider close down the service or a single provider
 * connection.
 */
package com.vmware.daas.cloneprep.lib;

import com.vmware.daas.cloneprep.model.cpe.*;
import com.vmware.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.vmware.daas.cloneprep.model.cpe.CloneRefreshSpec;
import com.vmware.daas.cloneprep.model.cpe.CpeInitSpec;
import com.vmware.daas.cloneprep.model.cpe.ProviderConfig;
import com.vmware.daas.cloneprep.service.*;
import com.vmware.daas.cloneprep.service.CloneDeleteSpec;
import com.vmware.daas.cloneprep.service.CloneFinalizeSpec;
import com.vmware.daas.cloneprep.service.ClonePrepFault;
import com.vmware.daas.cloneprep.service.ClonePrepInvalidParamFault;
import com.vmware.daas.cloneprep.service.ClonePrepProgressTimeoutFault;
import com.vmware.daas.cloneprep.service.ClonePrepServiceInitSpec;
import com.vmware.daas.cloneprep.service.CloneProvisioningSpec;
import com.vmware.daas.cloneprep.service.CloneResyncSpec;
import com.vmware.daas.cloneprep.service.InitializationFault;
import com.vmware.daas.cloneprep.service.RequestProgress;
import com.vmware.daas.cloneprep.service.RequestProgressListener;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;

public interface CommonProvisioningService {
   /**
    * CpeInitSpec extends ClonePrepServiceInitSpec, so overload choice is made at compile time. An
    * argument typed as CpeInitSpec picks this overload. One typed as ClonePrepServiceInitSpec
    * picks the other, even when the object at run time is a CpeInitSpec.
    */
   void initialize(CpeInitSpec initSpec) throws ClonePrepInvalidParamFault, InitializationFault;

   /**
    * Priming and unpriming share the ResourcePrimingSpec type, so the method called decides the
    * direction.
    */
   String primeResources(ResourcePrimingSpec primingSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault;

   String unprimeResources(ResourcePrimingSpec unprimingSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault;

   String provisionClones(CloneProvisioningSpec provisionSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault;

   /**
    * All five power methods take the same ClonePowerSpec, so the method called, not the spec,
    * decides which power action runs.
    */
   String powerOnClones(ClonePowerSpec powerSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault;

   String powerOffClones(ClonePowerSpec powerSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault;

   String shutdownClones(ClonePowerSpec powerSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault;

   String restartClones(ClonePowerSpec powerSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault;

   String resetClones(ClonePowerSpec powerSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault;

   String deleteClones(CloneDeleteSpec deleteSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault;

   String finalizeClones(CloneFinalizeSpec finalizeSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault;

   String refreshClones(CloneRefreshSpec refreshSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault;

   String resyncClones(CloneResyncSpec resyncSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault;

   /**
    * Declares no checked fault, unlike every other call here.
    */
   void teardown();

   /**
    * Targets one provider connection by its spec and declares only the invalid-parameter fault.
    */
   void shutdownProvider(ProviderConfig.ProviderConnectionSpec providerConnectionSpec) throws ClonePrepInvalidParamFault;

   void initialize(ClonePrepServiceInitSpec initSpec) throws ClonePrepInvalidParamFault, InitializationFault;

   String getVersion();

   /**
    * Adds ClonePrepProgressTimeoutFault to the usual faults, so a caller can catch it apart from
    * the generic ClonePrepFault.
    */
   RequestProgress getRequestProgress(String requestId, int hasVersion, int waitTimeout) throws ClonePrepInvalidParamFault, ClonePrepProgressTimeoutFault, ClonePrepFault;

   String getRequestProfiling(String requestId) throws ClonePrepInvalidParamFault, ClonePrepFault;

   RequestProgress[] getAllRequests() throws ClonePrepFault;

   RequestProgress cancelRequest(String requestId) throws ClonePrepInvalidParamFault, ClonePrepFault;
}
