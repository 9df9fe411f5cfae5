package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.backgroundjob.BackgroundJobExecutor;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.ClonePrepContext;
import com.vmware.daas.cloneprep.common.ClonePrepContext.ContextParams;
import com.vmware.daas.cloneprep.common.FaultUtil;
import com.vmware.daas.cloneprep.common.progress.ProgressReportHandler;
import com.vmware.daas.cloneprep.common.progress.ProgressReportHandler.Progress;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.daas.cloneprep.ldap.LdapSubsystem;
import com.vmware.daas.cloneprep.request.RequestManager;
import com.vmware.daas.cloneprep.workflowengine.WorkflowEngine;
import com.vmware.daas.vimclient.ssl.SslUtil;
import com.vmware.daas.vimclient.ssl.SslUtil.sslRole;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Implementation of the base service interface.
 */
public class BaseClonePrepServiceImpl {

   private static final CPLogger logger =
         new CPLogger(BaseClonePrepServiceImpl.class);

   /**
    * The flags are volatile because checkInit reads them without taking the lock. Writes happen
    * under the lock.
    */
   private static volatile Boolean serviceInited = Boolean.FALSE;
   private static volatile Boolean shuttingDown = Boolean.FALSE;

   /**
    * Serializes initialize and teardown against each other.
    */
   private static final Object lock = new Object();
   /**
    * Initialize clone prep service. Calls after the service has been
    * initialized do not initialize it again.
    *
    * @param initSpec Process Initialization data to control the behavior of
    *           this process.
    * @throws ClonePrepInvalidParamFault The exception is thrown when given init
    *            spec is invalid
    * @throws InitializationFault The exception is thrown when any error happens
    *            during init process
    */
   public void initialize(final ClonePrepServiceInitSpec initSpec)
         throws ClonePrepInvalidParamFault, InitializationFault {
      logger.info("initialize() invoked");
      // Any exception thrown inside, including a validation failure, is passed to
      // FaultUtil.toInitializationFault.
      try {
         // Add lock to prevent more than one call to initialize service
         synchronized (lock) {
            if (logger.isDebugEnabled()) {
               logger.debug("start to initialize ClonePrep Service");
            }
            // Once initialized, later calls skip everything here, so their initSpec is neither
            // validated nor applied.
            if (!serviceInited) {
               // Validate input
               ClonePrepInputValidator.validate(initSpec);
               // Init cloneprep context
               final ContextParams params = new ContextParams();
               params.outOfBandAdOperations = initSpec.outOfBandAdOperation;
               params.clonePrepUuid = initSpec.clientUUID;
               params.clonePrepMode = initSpec.clonePrepMode;
               ClonePrepContext.init(params);
               // Init configuration manger
               ConfigManager.initialize(initSpec.initMap);
               // Init ldap subsystem
               if (!initSpec.outOfBandAdOperation) {
                  // Skipped when AD operations are out of band.
                  LdapSubsystem.initialize();
               }
               // Init client-side SSL protocols, cipher suites, etc.
               SslUtil.setCipherSuites(sslRole.CLIENT,
                     initSpec.clientCipherSuites);
               // Logs what SslUtil holds after the set, not the raw spec value.
               logger.info("Set clientCipherSuites to " +
                           Arrays.toString(
                                 SslUtil.getCipherSuites(sslRole.CLIENT)));
               SslUtil.setSecureProtocols(sslRole.CLIENT,
                     initSpec.clientSecureProtocols);
               logger.info("Set clientSecureProtocols to " +
                           Arrays.toString(
                                 SslUtil.getSecureProtocols(sslRole.CLIENT)));
               SslUtil.setPreferredProtocol(sslRole.CLIENT,
                     initSpec.clientPreferredProtocol);
               logger.info("Set clientPreferredProtocol to " +
                     SslUtil.getPreferredProtocol(sslRole.CLIENT));
               // Start the workflow engine.
               logger.info("Starting up workflow engine.");
               WorkflowEngine.init();
               logger.info("Workflow engine started.");
            }
            // Same flag as above, so the executor is only started on the first successful pass,
            // after the workflow engine.
            if (!serviceInited) {
               // Init background thread executor
               BackgroundJobExecutor.initialize();
            }
            // Reached only if every step succeeded. After a failure the flag stays false and the
            // next call reruns all steps.
            serviceInited = true;

            if (logger.isDebugEnabled()) {
               logger.debug("finish initialize ClonePrep Service");
            }
         }
      } catch (final Exception e) {
         throw FaultUtil.toInitializationFault(
               "Failed to initialize clone prep service", e);
      }
   }

   /**
    * Tear down the service.
    * <p>
    * Tearing down service means cleanup the resources that are allocated during
    * initialize() call. After the service is torn down, subsequent service APIs
    * calls should fail.
    */
   public void teardown() {
      logger.info("teardown() invoked");
      synchronized (lock) {
         try {
            if (logger.isDebugEnabled()) {
               logger.debug("start to teardown ClonePrep Service");
            }
            // Set before the initialized check, so checkInit rejects calls for the whole teardown.
            // The finally block resets it even on the early return or a failure.
            shuttingDown = true;
            if (!serviceInited) {
               logger.info("ClonePrep Service is not initialized.");
               return;
            }

            // Stop the workflow engine.
            logger.info("Shutting down workflow engine.");
            final WorkflowEngine wfe = WorkflowEngine.getInstance();
            // The workflow engine stops before the executor shuts down and the context is cleared.
            wfe.shutdown();
            logger.info("Workflow engine shutdown completed.");

            // Shutdown the background thread executor
            BackgroundJobExecutor.shutdown();
            logger.info("Shut down background job executor.");

            // Reset ClonePrep context,
            ClonePrepContext.clear();
            logger.info("Cleared cloneprep context.");

            // Clear config manager if the ad service is not initialized.
            // If ad service is initialized, it still uses the config, so
            // don't clear it.
            if (!ServiceFactory.getInstance().getAdService().isInitialized()) {
               ConfigManager.clear();
               logger.info("Cleared configuration manager.");
            } else {
               logger.info("Configuartion manager is in use " +
                     "by AD service and will not be cleared.");
            }

            // teardown the progress manager and request manager
            RequestManager.teardown();
            ProgressReportHandler.teardown();
            // Reset only when every step succeeded. On an exception the flag stays true while
            // shuttingDown is cleared.
            serviceInited = false;

            if (logger.isDebugEnabled()) {
               logger.debug("finish teardown ClonePrep Service");
            }
         } catch (final Exception e) {
            // Teardown errors are logged, not rethrown.
            logger.error("Fail to tear down clonePrep service properly.", e);
         } finally {
            shuttingDown = false;
         }
      }
   }

   /**
    * Get the version of the service.
    *
    * @return Clone prep service version. The current version is "1.0".
    */
   public String getVersion() {
      logger.info("getVersion() invoked");
      return "1.0";
   }

   /**
    * Check if init first.
    * @throws CPException When initialization has not completed.
    */
   protected static void checkInit() throws CPException {
      if (logger.isTraceEnabled()) {
         logger.trace("check whether ClonePrepServiceImpl is initialized.");
      }
      // Two separate rejections: never initialized, or teardown currently running.
      if (!serviceInited) {
         throw new CPException("ClonePrep Service is not initialized yet.");
      }
      if (shuttingDown) {
         throw new CPException("ClonePrep Service is tearing down or is "
               + "shutting down vc.");
      }
   }

   /**
    * Get request progress for the given request id
    * @param requestId request ID
    * @param hasVersion has version
    * @param waitTimeout wait time out
    * @return request process
    * @throws ClonePrepInvalidParamFault if request id is null/empty or hasVersion is invalid
    * @throws ClonePrepProgressTimeoutFault if timeout has occurred while waiting for progress update
    * @throws ClonePrepFault if any other error has occurred
    */
   public RequestProgress getRequestProgress(
         final String requestId,
         final int hasVersion,
         final int waitTimeout)
         throws ClonePrepInvalidParamFault,
                ClonePrepProgressTimeoutFault,
                ClonePrepFault {
      if (logger.isDebugEnabled()) {
         logger.debug("getRequestProgress() invoked with requestID: " + requestId +
               " hasVersion: " + hasVersion + " waitTimeout: " + waitTimeout);
      }
      // Checked before checkInit, so bad input yields an invalid-parameter fault even when the
      // service isn't initialized.
      if (StringUtils.isEmpty(requestId)) {
         throw new ClonePrepInvalidParamFault("Request ID cannot be empty: " + requestId);
      }
      if (hasVersion < 0) {
         throw new ClonePrepInvalidParamFault("Version number is invalid: " + hasVersion +
               " It must not be a negative number");
      }
      try {
         checkInit();

         final Progress progress = ProgressReportHandler.getInstance().getProgress(requestId);
         if (progress == null) {
            throw new ClonePrepFault("Failed to retrieve progress for request ID: " + requestId);
         }
         final int systemVersion = progress.getVersion();
         // A client version ahead of the server's is rejected rather than waited on.
         if (systemVersion < hasVersion) {
            throw new ClonePrepInvalidParamFault("Inavlid version number supplied by the client: " +
                  hasVersion + ", it is greater than the system's version number: " + systemVersion);
         }

         // An hasVersion value of 0 means return progress ASAP.  In addition if we already have the terminal progress
         // and the client is asking for a version that is not yet available, we state that the terminal progress is the
         // latest we have and return that.
         if ( hasVersion != 0 && systemVersion <= hasVersion && !progress.isCompleted() ) {
            // Reached only when hasVersion is nonzero, equals the current version and the request
            // isn't completed.
            try {
               TimeSpan timeout = null;
               synchronized ( progress ) {
                  // Rechecked while holding the monitor, so an update made since the outer check
                  // is returned instead of waited for.
                  if ( progress.getVersion() > hasVersion || progress.isCompleted() ) {
                     // Added in a separate case because we don't want to compute the config property value below.
                     return progress.toRequestProgress();
                  }
                  // A non-negative waitTimeout is in seconds, e.g. 30 becomes "30s". A negative
                  // one uses the configured CP_PROGRESS_UPDATE_TIMEOUT. If the span yields 0 ms,
                  // no wait is made.
                  if ( waitTimeout >= 0 ) {
                     timeout = TimeSpan.valueOf( waitTimeout + "s" );
                  } else {
                     timeout = (TimeSpan) ConfigManager.getProperty( NamedConfigKey.CP_PROGRESS_UPDATE_TIMEOUT );
                  }
                  // The wait releases the monitor and may end early on a notify or spuriously,
                  // hence the version checks after it.
                  if ( timeout.getMilliSeconds() > 0 ) {
                     progress.wait( timeout.getMilliSeconds() );
                  }
               }
               if ( progress.getVersion() > hasVersion ) {
                  return progress.toRequestProgress();              // Got progress
               }
               // After the wait, one incremental update is requested and checked before giving up.
               progress.requestIncrementalProgress();
               if ( progress.getVersion() > hasVersion ) {
                  return progress.toRequestProgress();              // Got progress
               }
               // ClonePrepFaultExceptionMapper does not log this fault.
               throw new ClonePrepProgressTimeoutFault("Time out (" + timeout.getSeconds() +
                     " seconds) waiting for progress update for request: " + requestId +
                     " Please try again later.");
            } catch (final InterruptedException e) {
               logger.error("Wait for progress update for request: " + requestId + " is interrupted.");
               // Restores the interrupt flag that wait cleared.
               Thread.currentThread().interrupt();
               throw new ClonePrepFault("Failed to retrieve progress for request Id: " + requestId);
            }
         } // else the hasVersion is the latest

         // Reached for hasVersion 0, an older hasVersion, or completed progress.
         return progress.toRequestProgress();
      } catch (final CPException e) {
         // CPException from checkInit or the progress lookup is converted to a service fault.
         throw FaultUtil.toCPFault(e);
      }
   }

   /**
    * Get profiling information for the given request id
    * @param requestId request ID
    * @return profiling data
    * @throws ClonePrepInvalidParamFault if the request id is invalid
    * @throws ClonePrepFault if any other error has occurred
    */
   public String getRequestProfiling(
         final String requestId)
         throws ClonePrepInvalidParamFault,
                ClonePrepFault {
      try {
         checkInit();
         return RequestManager.getInstance().getJsonPorfilingReport(requestId);
      } catch (final CPException e) {
         throw FaultUtil.toCPFault(e);
      }
   }

   /**
    * Get all requests
    * @return all requests
    * @throws ClonePrepFault if any error has occurred
    */
   public RequestProgress[] getAllRequests() throws ClonePrepFault {
      logger.info("getAllRequests() invoked.");
      try {
         checkInit();

         final List<Progress> allProgress = ProgressReportHandler.getInstance().getAllProgress();
         // A null or empty list yields an empty array, never null.
         if (allProgress == null || allProgress.isEmpty()) {
            final RequestProgress[] ret = new RequestProgress[0];
            return ret;
         }
         final RequestProgress[] ret = new RequestProgress[allProgress.size()];
         int i = 0;
         for (final Progress progress : allProgress) {
            ret[i++] = progress.toRequestProgress();
         }
         return ret;
      } catch (final CPException e) {
         throw FaultUtil.toCPFault(e);
      }
   }

   /**
    * Cancel the given request and return its progress after the cancellation.
    * A request that is already completed cannot be cancelled.
    * @param requestId request ID
    * @return request progress
    * @throws ClonePrepInvalidParamFault if request id is null/empty
    * @throws ClonePrepFault if any other error has occurred
    */
   public RequestProgress cancelRequest(
         final String requestId) 
         throws ClonePrepInvalidParamFault,
                ClonePrepFault {
      logger.info("cancelRequest() invoked with requestId: " + requestId);

      if (StringUtils.isEmpty(requestId)) {
         throw new ClonePrepInvalidParamFault("Request ID cannot be empty: " + requestId);
      }
      try {
         checkInit();

         // get the progress object to update after cancellation
         Progress progress = ProgressReportHandler.getInstance().getProgress(requestId);
         if (progress == null) {
            throw new ClonePrepFault("Failed to retrieve progress for request ID: " + requestId);
         }
         // Completed requests are rejected before any cancellation is attempted.
         if (progress.isCompleted()) {
            throw new ClonePrepFault( "Request " + requestId + " cannot be cancelled as it is already completed." );
         }

         // Request the cancellation.
         RequestManager.getInstance().cancelRequest(requestId);

         // get the progress object after cancellation
         progress = ProgressReportHandler.getInstance().getProgress(requestId);
         // Progress is fetched again after cancelling, and the new entry is checked for null as
         // well.
         if (progress == null) {
            throw new ClonePrepFault("Failed to retrieve progress for request ID: " + requestId);
         }
         final RequestProgress ret = progress.toRequestProgress();
         return ret;
      } catch (final CPException e) {
         throw FaultUtil.toCPFault(e);
      }
   }
}
