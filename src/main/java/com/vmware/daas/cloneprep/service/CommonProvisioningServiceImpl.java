/*
 * Runs the common provisioning engine: a lifecycle of initialize, teardown and provider shutdown
 * around a set of operations that each turn a spec into a tracked request. initialize validates
 * the init spec and runs the shared base initialization once, guarded by a static flag and lock.
 * It then opens every listed provider connection on each call. Every clone or resource operation
 * checks initialization, validates its spec, gets a new request of a matching RequestType, wraps
 * the spec in a task and passes both to RequestManager.runRequest with the caller's listener,
 * returning the request id. teardown and shutdownProvider share the same lock and flag with
 * initialize.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.FaultUtil;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.lib.CommonProvisioningService;
import com.vmware.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.vmware.daas.cloneprep.model.cpe.CloneRefreshSpec;
import com.vmware.daas.cloneprep.model.cpe.CpeInitSpec;
import com.vmware.daas.cloneprep.model.cpe.ProviderConfig;
import com.vmware.daas.cloneprep.providersubsystem.ProviderConnectionFactory;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.request.RequestManager;
import com.vmware.daas.cloneprep.task.ClonesPowerOperationTask;
import com.vmware.daas.cloneprep.task.DeleteClonesTask;
import com.vmware.daas.cloneprep.task.FinalizeClonesTask;
import com.vmware.daas.cloneprep.task.PrimeResourcesTask;
import com.vmware.daas.cloneprep.task.ProvisionClonesTask;
import com.vmware.daas.cloneprep.task.RefreshClonesTask;
import com.vmware.daas.cloneprep.task.ResyncClonesTask;
import com.vmware.daas.cloneprep.task.UnprimeResourcesTask;
import com.vmware.daas.cloneprep.workflowengine.ClonePowerOperationType;

import java.util.List;

/**
 * Has no instance fields; the engine's initialized state lives in the static fields below, so
 * every instance shares it.
 */
public class CommonProvisioningServiceImpl extends BaseClonePrepServiceImpl implements CommonProvisioningService {

    private static final CPLogger logger = new CPLogger(CommonProvisioningServiceImpl.class);
    /**
     * Static and volatile so isInitialized can read it without taking the lock; it is written only
     * inside synchronized(lock), in initialize and teardown.
     */
    private static volatile Boolean serviceInited = Boolean.FALSE;
    /**
     * A single monitor shared by initialize, teardown and the unregister step of shutdownProvider,
     * so base setup, connection creation and factory shutdown never interleave.
     */
    private static final Object lock = new Object();

    /** {@inheritDoc} */
    public void initialize(CpeInitSpec initSpec) throws ClonePrepInvalidParamFault, InitializationFault
    {
        logger.debug("Common Provisioning Engine: initialize() invoked.");

        try
        {
            // Validation runs before the lock is taken, so a bad spec fails without blocking other
            // callers; its exception is caught below and reported as an initialization fault like
            // any other.
            ProviderInputValidator.validate(initSpec);

            // Two concurrent first calls cannot both run the base initialization: the second one
            // to enter finds the flag already set.
            synchronized(lock)
            {
                // Guards only the one-time part: a repeat call while initialized skips base
                // initialization but still opens the provider connections listed in its own spec.
                if (!serviceInited)
                {
                    logger.debug("Common Provisioning Engine: Initializing...");

                    super.initialize(initSpec);

                    // Set only after super.initialize returns normally; if that throws, the flag
                    // stays false and a later call retries the whole base initialization.
                    serviceInited = Boolean.TRUE;

                    logger.info("Common Provisioning Engine: Initialized.");
                }

                // Make sure that we validate the provider connection specified in the init spec
                // even if the service is already initialized.
                initializeProviderConnections(initSpec.providerConnSpecList);
            }
        }
        catch(Exception ex)
        {
            logger.error("Failed to initialize Common Provisioning Engine", ex);
            // Catches every exception, including validation failures and provider connection
            // errors, so callers receive what FaultUtil.toInitializationFault builds from it.
            throw FaultUtil.toInitializationFault("Failed to initialize Common Provisioning Engine", ex);
        }
    }

    /**
     * Initialize each provider specified in <code>providerConnSpecList</code>.
     */
    private void initializeProviderConnections(List<ProviderConfig.ProviderConnectionSpec> providerConnSpecList) throws InitializationFault
    {
        // Nothing to initialize when no provider connections are given.
        if (providerConnSpecList == null)
        {
            // A null list means there is nothing to open; an empty list passes through the loop
            // with the same effect.
            return;
        }

        // Connections are opened in list order and the first failure throws out of the loop, so
        // specs after a failing one are never attempted.
        for (ProviderConfig.ProviderConnectionSpec connSpec : providerConnSpecList)
        {
            try
            {
                // The returned connection is not kept here; success is only logged as a validated
                // connection, and any exception aborts initialization.
                ProviderConnectionFactory.getInstance().createProviderConnection(connSpec);
                logger.debug("Validated connection to {} server {}.", connSpec.providerType, connSpec.providerConnId.urlEndPoint);
            }
            catch(Exception ex)
            {
                logger.error("Failed to connect with the provider: {}." , connSpec.providerConnId.urlEndPoint, ex);

                // Puts the failing endpoint in the message; initialize's own catch then passes
                // this fault through FaultUtil.toInitializationFault again.
                throw FaultUtil.toInitializationFault("Failed to connect with the provider " +
                        connSpec.providerConnId.urlEndPoint, ex);
            }
        }
    }

    /** {@inheritDoc} */
    public String primeResources(ResourcePrimingSpec primingSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault
    {
    	try
    	{
    		// checkInit is the base service's check of the shared base state; the four power
    		// methods use checkInitialized instead, which also requires this engine's own flag.
    		checkInit();
            // The boolean is the only difference from unprimeResources, which validates the same
            // spec type with true.
            ProviderInputValidator.validate(primingSpec, false);

            // Creating the request only after validation means an invalid spec never gets a
            // request id.
            Request request = RequestManager.getInstance().createNewRequest("primeResources", RequestType.PRIME);
            // A null request fails here, and that failure goes through the catch below like any
            // other error.
            Assert.notNull(request, "Null request returned by RequestManager");

            logger.info("primeResources() invoked.  Assigned RequestID: {}", request.getRequestId());

            PrimeResourcesTask primeTask = new PrimeResourcesTask(request, primingSpec);
            // rpListener is passed through to RequestManager unchanged; the id returned is the one
            // assigned at creation, read after runRequest returns.
            RequestManager.getInstance().runRequest(request, primeTask, rpListener);
            return request.getRequestId();
    	}
    	catch(Exception e)
    	{
    		logger.error("Failed to primeResource", e);
    		// Every failure, including validation and null-request errors, is logged and rethrown
    		// as the fault that FaultUtil.toCPFault builds.
    		throw FaultUtil.toCPFault(e);
    	}        
    }

    /** {@inheritDoc} */
    public String unprimeResources(ResourcePrimingSpec unprimingSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault
    {
    	try
    	{
    		checkInit();
            // Same spec type as primeResources, validated with the flag set to true.
            ProviderInputValidator.validate(unprimingSpec, true);

            Request request = RequestManager.getInstance().createNewRequest("unprimeResources", RequestType.UNPRIME);
            Assert.notNull(request, "Null request returned by RequestManager");

            logger.info("unprimeResources() invoked.  Assigned RequestID: {}", request.getRequestId());

            UnprimeResourcesTask unprimeTask = new UnprimeResourcesTask(request, unprimingSpec);
            RequestManager.getInstance().runRequest(request, unprimeTask, rpListener);
            return request.getRequestId();
    	}
    	catch(Exception e)
    	{
    		logger.error("Failed to unprimeResources", e);
    		throw FaultUtil.toCPFault(e);
    	}
    }

    /** {@inheritDoc} */
    public String provisionClones(CloneProvisioningSpec provisionSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault
    {
    	try
    	{
            checkInit();
            ProviderInputValidator.validate(provisionSpec);

    		Request request = RequestManager.getInstance().createNewRequest("provisionClones", RequestType.PROVISION);
    		Assert.notNull(request, "Null request returned by RequestManager");

    		logger.info("provisionClones() invoked.  Assigned RequestID: {}", request.getRequestId());

    		// Same sequence as primeResources: check, validate, create, assert, log, run, return
    		// the id.
    		ProvisionClonesTask provisionTask = new ProvisionClonesTask(request, provisionSpec);
    		RequestManager.getInstance().runRequest(request, provisionTask, rpListener);
    		return request.getRequestId();
    	}
    	catch(Exception e)
    	{
    		logger.error("Failed to provisionClones", e);
    		throw FaultUtil.toCPFault(e);
    	}
    }

    /** {@inheritDoc} */
    public String powerOnClones(ClonePowerSpec powerSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault
    {
        try
        {
        	// Uses checkInitialized, so this call fails unless both the base service and this
        	// engine's flag report initialized.
        	checkInitialized();
        	ProviderInputValidator.validate(powerSpec);
        	
        	Request request = RequestManager.getInstance().createNewRequest("powerOnClones", RequestType.POWERON);
        	Assert.notNull(request, "Null request returned by RequestManager");
        	
        	logger.info("powerOnClones() invoked.  Assigned RequestID: {}", request.getRequestId());
        	
        	// powerOn, powerOff, shutdown, restart and reset all share ClonesPowerOperationTask
        	// and the ClonePowerSpec validator; only the RequestType and ClonePowerOperationType
        	// differ.
        	ClonesPowerOperationTask powerOpTask = new ClonesPowerOperationTask(request, powerSpec, ClonePowerOperationType.POWERON);
        	RequestManager.getInstance().runRequest(request, powerOpTask, rpListener);
        	
        	return request.getRequestId();
        }
        catch(Exception e)
        {
        	logger.error("Failed to powerOnClones", e);
        	throw FaultUtil.toCPFault(e);
        }
    }

    /** {@inheritDoc} */
    public String powerOffClones(ClonePowerSpec powerSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault
    {
        try
        {
        	checkInitialized();
        	ProviderInputValidator.validate(powerSpec);
        	
        	Request request = RequestManager.getInstance().createNewRequest("powerOffClones", RequestType.POWEROFF);
        	Assert.notNull(request, "Null request returned by RequestManager");
        	
        	logger.info("powerOffClones() invoked.  Assigned RequestID: {}", request.getRequestId());
        	
        	// The RequestType and the ClonePowerOperationType are set separately in each power
        	// method, so a new operation needs both chosen as a matching pair.
        	ClonesPowerOperationTask powerOpTask = new ClonesPowerOperationTask(request, powerSpec, ClonePowerOperationType.POWEROFF);
        	RequestManager.getInstance().runRequest(request, powerOpTask, rpListener);
        	
        	return request.getRequestId();
        }
        catch(Exception e)
        {
        	logger.error("Failed to powerOffClones", e);
        	throw FaultUtil.toCPFault(e);
        }
    }

    /** {@inheritDoc} */
    public String shutdownClones(ClonePowerSpec powerSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault
    {
        try
        {
        	checkInitialized();
        	ProviderInputValidator.validate(powerSpec);
        	
        	Request request = RequestManager.getInstance().createNewRequest("shutDownClones", RequestType.SHUTDOWN);
        	Assert.notNull(request, "Null request returned by RequestManager");
        	
        	logger.info("shutdownClones() invoked.  Assigned RequestID: {}", request.getRequestId());
        	
        	// A SHUTDOWN request runs the SHUTDOWN power operation type.
        	ClonesPowerOperationTask powerOpTask = new ClonesPowerOperationTask(request, powerSpec, ClonePowerOperationType.SHUTDOWN);
        	RequestManager.getInstance().runRequest(request, powerOpTask, rpListener);
        	
        	return request.getRequestId();
        }
        catch(Exception e)
        {
        	logger.error("Failed to shutdownClones", e);
        	throw FaultUtil.toCPFault(e);
        }
    }

    /** {@inheritDoc} */
    public String restartClones(ClonePowerSpec powerSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault
    {
        try
        {
        	checkInitialized();
        	ProviderInputValidator.validate(powerSpec);
        	
        	Request request = RequestManager.getInstance().createNewRequest("restartClones", RequestType.RESTART);
        	Assert.notNull(request, "Null request returned by RequestManager");
        	
        	logger.info("restartClones() invoked.  Assigned RequestID: {}", request.getRequestId());
        	
        	// A RESTART request runs the REBOOT power operation type; the enum names differ, but
        	// this is the pair used for a restart.
        	ClonesPowerOperationTask powerOpTask = new ClonesPowerOperationTask(request, powerSpec, ClonePowerOperationType.REBOOT);
        	RequestManager.getInstance().runRequest(request, powerOpTask, rpListener);
        	
        	return request.getRequestId();
        }
        catch(Exception e)
        {
        	logger.error("Failed to restartClones", e);
        	throw FaultUtil.toCPFault(e);
        }
    }

    /** {@inheritDoc} */
    public String resetClones(ClonePowerSpec powerSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault
    {
    	try
    	{
            // Unlike the four power methods above, this one uses only the base checkInit, so this
            // engine's own flag is not consulted.
            checkInit();
            ProviderInputValidator.validate(powerSpec);

            Request request = RequestManager.getInstance().createNewRequest("resetClones", RequestType.RESET);
            Assert.notNull(request, "Null request returned by RequestManager");

            logger.info("resetClones() invoked.  Assigned RequestID: {}", request.getRequestId());

            ClonesPowerOperationTask powerOpTask = new ClonesPowerOperationTask(request, powerSpec, ClonePowerOperationType.RESET);
            RequestManager.getInstance().runRequest(request, powerOpTask, rpListener);

            return request.getRequestId();
    	}
    	catch(Exception e)
    	{
    		logger.error("Failed to resetClones", e);
    		throw FaultUtil.toCPFault(e);
    	}
    }

    /** {@inheritDoc} */
    public String deleteClones(CloneDeleteSpec deleteSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault
    {
    	try
    	{
            checkInit();
            ProviderInputValidator.validate(deleteSpec);

            Request request = RequestManager.getInstance().createNewRequest("deleteClones", RequestType.DELETE);
            Assert.notNull(request, "Null request returned by RequestManager");

            logger.info("deleteClones() invoked.  Assigned RequestID: {}", request.getRequestId());

            // DeleteClonesTask carries the validated deleteSpec; the request is created with
            // RequestType.DELETE.
            DeleteClonesTask deleteClonesTask = new DeleteClonesTask(request, deleteSpec);
            RequestManager.getInstance().runRequest(request, deleteClonesTask, rpListener);

            return request.getRequestId();
    	}
    	catch(Exception e)
    	{
    		logger.error("Failed to deleteClones", e);
    		throw FaultUtil.toCPFault(e);
    	}
    }

    /** {@inheritDoc} */
    public String finalizeClones(CloneFinalizeSpec finalizeSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault
    {
    	try
    	{
            checkInit();
            ProviderInputValidator.validate(finalizeSpec);

            Request request = RequestManager.getInstance().createNewRequest("finalizeClones", RequestType.FINALIZE);
            Assert.notNull(request, "Null request returned by RequestManager");

            logger.info("finalizeClones() invoked.  Assigned RequestID: {}", request.getRequestId());

            // FinalizeClonesTask receives the request and the validated finalizeSpec before both
            // go to runRequest.
            FinalizeClonesTask finalizeClonesTask = new FinalizeClonesTask(request, finalizeSpec);
            RequestManager.getInstance().runRequest(request, finalizeClonesTask, rpListener);

            return request.getRequestId();
    	}
    	catch(Exception e)
    	{
    		logger.error("Failed to finalizeClones", e);
    		throw FaultUtil.toCPFault(e);
    	}
    }

    /** {@inheritDoc} */
    public String refreshClones(CloneRefreshSpec refreshSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault
    {
    	try
    	{
            checkInit();
            ProviderInputValidator.validate(refreshSpec);

            Request request = RequestManager.getInstance().createNewRequest("refreshClones", RequestType.REFRESH);
            Assert.notNull(request, "Null request returned by RequestManager");

            logger.info("refreshClones() invoked.  Assigned RequestID: " + request.getRequestId());

            RefreshClonesTask refreshClonesTask = new RefreshClonesTask(request, refreshSpec);
            RequestManager.getInstance().runRequest(request, refreshClonesTask, rpListener);

            return request.getRequestId();
    	}
    	catch(Exception e)
    	{
    		logger.error("Failed to refreshClones", e);
    		throw FaultUtil.toCPFault(e);
    	}
    }

    /** {@inheritDoc} */
    public String resyncClones(CloneResyncSpec resyncSpec, RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault
    {
    	try
    	{
            checkInit();
            ProviderInputValidator.validate(resyncSpec);

            Request request = RequestManager.getInstance().createNewRequest("resyncClones", RequestType.RESYNC);
            Assert.notNull(request, "Null request returned by RequestManager");

            logger.info("resyncClones() invoked.  Assigned RequestID: {}", request.getRequestId());

            // ResyncClonesTask carries the validated resyncSpec under a RESYNC request.
            ResyncClonesTask resyncTask = new ResyncClonesTask(request, resyncSpec);
            RequestManager.getInstance().runRequest(request, resyncTask, rpListener);

            return request.getRequestId();
    	}
    	catch(Exception e)
    	{
    		logger.error("Failed to resyncClones", e);
    		throw FaultUtil.toCPFault(e);
    	}
    }

    /**  {@inheritDoc} */
    public void teardown()
    {
        logger.debug("Common Provisioning Engine: teardown() invoked.");

        // Takes the same lock as initialize, so teardown cannot run while an initialization is
        // part-way through.
        synchronized(lock)
        {
            // A teardown without a prior initialize, or a second teardown, returns here and
            // changes nothing.
            if (!serviceInited)
            {
                logger.debug("Common Provisioning Engine is not initialized.");
                return;
            }
            
            // Provider connections are shut down whenever this engine was initialized, whether or
            // not the shared base objects are torn down below.
            ProviderConnectionFactory.shutdown();
            
            // If the classic Clone Prep Service is still initialized, the shared objects are not torn down.
            if(ClonePrepVcServiceImpl.isInitialized())
            {
            	logger.debug("ClonePrepVcService is initialized. Skipping teardown of shared objects.");
            }
            else {
		        super.teardown();      	 
		        logger.info("Common Provisioning Engine: teardown complete.");
           }
            // Cleared on both branches, so a later initialize runs super.initialize again even if
            // the shared objects were kept.
            serviceInited = Boolean.FALSE;
        }
    }

    /** {@inheritDoc} */
    public void shutdownProvider(ProviderConfig.ProviderConnectionSpec providerConnectionSpec) throws ClonePrepInvalidParamFault
    {
        logger.debug("Common Provisioning Engine: shutdownProvider() invoked.");

        // Validated outside the lock and without an initialization check; since this method has no
        // catch, any exception from validation reaches the caller directly.
        ProviderInputValidator.validate(providerConnectionSpec);

        logger.debug("Attempting to shutdown Service Provider {}.", providerConnectionSpec.providerConnId);

        synchronized(lock)
        {
            // Under the lock this cannot overlap initialize, which creates connections through the
            // same factory, or teardown, which shuts the factory down.
            ProviderConnectionFactory.unregisterProvider(providerConnectionSpec);
        }

        logger.info("Common Provisioning Engine: shutdownProvider complete.");
    }
    
    /**
     * Check the common provisioning engine is in initialized state
     */
   public static  boolean isInitialized(){
	  // Reads the volatile flag without the lock and unboxes it; the value can change right after
	  // it is returned, so callers get a snapshot.
	  return serviceInited;
  }

   /**
	 * Check the CommonProvisioning Service is initialized
	 * 
	 * @throws CPException
	 */
   private void checkInitialized() throws CPException
   {
          logger.trace("Check whether CommonProvisioning Service is initialized.");

	      // The base check runs first, so a base failure is reported by checkInit before this
	      // engine's flag is looked at.
	      BaseClonePrepServiceImpl.checkInit();        
	      // The base service can be initialized while this engine is not, for example after a
	      // teardown skipped super.teardown because ClonePrepVcServiceImpl was still initialized;
	      // this check catches that case.
	      if (!CommonProvisioningServiceImpl.isInitialized())
	      {
	          throw new CPException("CommonProvisioning Service is not initialized yet.");
	      }
    }

}
