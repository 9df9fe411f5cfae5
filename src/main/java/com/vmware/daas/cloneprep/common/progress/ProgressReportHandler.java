/*
 * Tracks the progress of long-running requests in memory and pushes it to optional listeners. A
 * singleton holds a concurrent map from request id to Progress. Callers register a request with
 * its top-level Task, then may register per-clone VmProgress entries or a single
 * PrimeResourceProgressHandler, and feed share counts and status changes through the update
 * methods. Applied updates bump the request's version and call notifyAll on the Progress, which
 * wakes a ProgressListenerExecutor on a two-thread pool that pushes RequestProgress snapshots at
 * percentage intervals. A background ProgressCleanup thread drops completed requests once their
 * idle expiration passes, and lookups through getProgress push that expiration forward.
 */
package com.vmware.daas.cloneprep.common.progress;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPInvalidProgressListenerException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.common.util.XmlUtils;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo.CompletionResult;
import com.vmware.daas.cloneprep.service.CloneProgress;
import com.vmware.daas.cloneprep.service.CloneProgress.CloneContext;
import com.vmware.daas.cloneprep.service.CloneProgress.CloneProgressState;
import com.vmware.daas.cloneprep.service.Fault;
import com.vmware.daas.cloneprep.service.Fault.FaultTroubleshootHelper;
import com.vmware.daas.cloneprep.service.Fault.FaultType;
import com.vmware.daas.cloneprep.service.PrimeResourcesProgress;
import com.vmware.daas.cloneprep.service.PrimeResourcesProgress.ResourceContext;
import com.vmware.daas.cloneprep.service.PrimeResourcesProgress.ResourceProgressState;
import com.vmware.daas.cloneprep.service.RequestProgress;
import com.vmware.daas.cloneprep.service.RequestProgress.RequestProgressState;
import com.vmware.daas.cloneprep.service.RequestProgressListener;
import com.vmware.daas.cloneprep.workflowengine.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Calls must come in order: register creates the request-level Progress, and only after that can
 * clone or priming progress be registered or updated for that request; any lookup of an unknown
 * request id throws CPException.
 */
public class ProgressReportHandler {

   private static final CPLogger logger = new CPLogger(ProgressReportHandler.class);

   // multi threaded singleton
   private static volatile ProgressReportHandler singleton;
   // map of request Id to Progress
   private final Map<String, Progress> progressMap = new ConcurrentHashMap<>();

   /**
    * Started by the constructor and stopped by teardown; through removeProgress it is the only
    * code that removes entries from progressMap.
    */
   private final ProgressCleanup progressCleanupThread = new ProgressCleanup();

   /**
    * Each registered listener holds one of the two pool threads until it has reported completion,
    * so a third concurrent listener queues until one of the first two finishes or exits.
    */
   private final ExecutorService progressListenerExecutor = Executors.newFixedThreadPool(2);

   /**
    * Ten minutes; bounds each wait of a listener thread so it re-reads the Progress even when no
    * update calls notifyAll.
    */
   private static final long PROGRESS_WAIT_TIMEOUT_MS = 10 * 60 * 1000;

   /**
    * Each constant pairs a CloneProgressState with the states it may move to. Every list contains
    * the state itself, so repeating the current status is accepted, and the three terminal states
    * accept only themselves. Example: RUNNING may go to CUSTOMIZING or CANCELLED but not back to
    * QUEUED.
    */
   public static enum CloneStatus {
      QUEUED(CloneProgressState.QUEUED, new CloneProgressState[]{CloneProgressState.QUEUED, CloneProgressState.RUNNING, CloneProgressState.CUSTOMIZING, CloneProgressState.SUCCEEDED, CloneProgressState.FAILED, CloneProgressState.CANCELLED}),
      RUNNING(CloneProgressState.RUNNING, new CloneProgressState[]{CloneProgressState.RUNNING, CloneProgressState.CUSTOMIZING, CloneProgressState.SUCCEEDED, CloneProgressState.FAILED, CloneProgressState.CANCELLED}),
      CUSTOMIZING(CloneProgressState.CUSTOMIZING, new CloneProgressState[]{CloneProgressState.CUSTOMIZING, CloneProgressState.SUCCEEDED, CloneProgressState.FAILED, CloneProgressState.CANCELLED}),
      SUCCEEDED(CloneProgressState.SUCCEEDED, new CloneProgressState[]{CloneProgressState.SUCCEEDED}),
      FAILED(CloneProgressState.FAILED, new CloneProgressState[]{CloneProgressState.FAILED}),
      CANCELLED(CloneProgressState.CANCELLED, new CloneProgressState[]{CloneProgressState.CANCELLED});

      private CloneProgressState curState;
      private CloneProgressState[] validNexts;

      private CloneStatus(CloneProgressState current, CloneProgressState[] validNexts) {
         this.validNexts = validNexts;
         this.curState = current;
      }

      private CloneProgressState[] getValidNext() {
         return this.validNexts;
      }

      private CloneProgressState getCurrentState() {
         return this.curState;
      }

      /**
       * Linear scan over this constant's allowed list, comparing the new status's underlying state
       * by identity; for example QUEUED.isValidNextState(FAILED) is true while
       * SUCCEEDED.isValidNextState(FAILED) is false.
       */
      public boolean isValidNextState(CloneStatus newStatus) throws CPException {
         CloneProgressState[] validNextStates = getValidNext();
         CloneProgressState newState = newStatus.getCurrentState();
         for (CloneProgressState state : validNextStates) {
            if (state == newState) {
               return true;
            }
         }
         return false;
      }
   }

   /**
    * Per-clone progress inside one request. Its share count is kept apart from the request's own
    * count, but each update also feeds the same shares into the owning Progress.
    */
   private static class VmProgress {
      private String uuid;
      private CloneContext cloneContext;
      private CloneStatus status;
      private int totalShares;
      /**
       * Running total; update rejects any increment that would push it past totalShares.
       */
      private int sharesDone = 0;
      /**
       * Copy of the request-level version taken at the last update, exposed as lastUpdatedVersion.
       */
      private int version = 0;
      private String faultMessage;
      private String faultStackTrace;
      private FaultType faultType;
      private FaultTroubleshootHelper faultTroubleshootHelper;

      /**
       * Every clone starts QUEUED with no fault; the context may be null when registered through
       * the overload that takes no context.
       */
      private VmProgress(String CloneUUID, CloneContext cloneContext, int cloneTotalShares) {
         this.uuid = CloneUUID;
         this.cloneContext = cloneContext;
         this.status = CloneStatus.QUEUED;
         this.totalShares = cloneTotalShares;
         this.sharesDone = 0;
         this.faultMessage = null;
         this.faultStackTrace = null;
         this.faultType = null;
      }

      /**
       * All checks run before anything changes: a negative increment, an increment that would
       * exceed totalShares (3 of 10 done plus 8 throws), a null or disallowed status, or FAILED
       * without an exception. The request-level Progress is advanced first, so the version copied
       * below reflects that update.
       */
      private void update(int newSharesDone, CloneStatus status, CloneContext cloneContext, CPException cpEx, Progress progress) throws CPException {
         Assert.that(newSharesDone >= 0L, "Invalid shares done udpate with negative value: " + newSharesDone);
         if (newSharesDone + this.sharesDone > this.totalShares) {
            throw new CPException("Invalid share done update. New share done: " + newSharesDone + " + shares done so far: " + this.sharesDone + " > total shares: " + this.totalShares);
         }
         Assert.notNull(status, "Clone Progress status is null");
         if (!this.status.isValidNextState(status)) {
            throw new CPException(
                    "Invalid Status transitioning for Clone UUID: " + this.uuid + " status  From : " + this.status + " to " + status);
         }
         if (status == CloneStatus.FAILED) {
            Assert.notNull(cpEx, "Clone status is FAILED but excpetion is null");
         }

         // Adds the same shares to the request-wide count and bumps its version.
         progress.update(newSharesDone);

         synchronized (this) {
            this.status = status;
            this.cloneContext = cloneContext;
            this.sharesDone += newSharesDone;
            this.version = progress.getVersion();

            // Fault fields are only overwritten, never cleared: an update without an exception
            // keeps any earlier fault.
            if (cpEx != null) {
               this.faultMessage = cpEx.getMessage();
               // Characters XML cannot carry are stripped from the stack trace before it is
               // stored.
               this.faultStackTrace = XmlUtils.excludeInvalidXMLChars(ExceptionUtils.getStackTrace(cpEx));
               this.faultType = cpEx.getFaultType();
               this.faultTroubleshootHelper = cpEx.getFaultTroubleshootHelper();
            }
         }
      }

      /**
       * Integer percentage of this clone's own shares; for example 5 of 8 shares gives 500 / 8 =
       * 62.
       */
      private int getPercentage() {
         return ProgressReportHandler.calculatePercentage(this.sharesDone, this.totalShares);
      }

      /**
       * Builds a fresh CloneProgress from the current fields; a Fault is attached only when a
       * fault type was recorded, with the helper passed through the FaultTroubleshootHelper
       * constructor.
       */
      private CloneProgress toCloneProgress() {
         CloneProgress cp = new CloneProgress();
         cp.cloneUUID = this.uuid;
         cp.cloneContext = this.cloneContext;
         cp.status = this.status.curState;
         cp.percentage = getPercentage();
         cp.lastUpdatedVersion = this.version;
         if (this.faultType != null) {
            cp.fault = new Fault();
            cp.fault.message = this.faultMessage;
            cp.fault.stackTrace = this.faultStackTrace;
            cp.fault.type = this.faultType;
            cp.fault.troubleshootHelper = new FaultTroubleshootHelper(this.faultTroubleshootHelper);
         }
         return cp;
      }

   }

   /**
    * Progress of the single resource-priming step a request may have; unlike VmProgress it checks
    * no state transitions and requires a non-null context on every update.
    */
   private static class PrimeResourceProgressHandler {
      private final int totalShares;
      private int sharesDone = 0;
      private int version = 0;
      private ResourceContext resourceContext;
      private ResourceProgressState resourceProgressState;
      private String faultMessage;
      private String faultStackTrace;
      private FaultType faultType;
      private FaultTroubleshootHelper faultTroubleshootHelper;

      private PrimeResourceProgressHandler(ResourceContext resourceCxt, int totalShares) {
         this.resourceContext = resourceCxt;
         this.resourceProgressState = ResourceProgressState.QUEUED;
         this.totalShares = totalShares;
         this.sharesDone = 0;
         this.faultMessage = null;
         this.faultStackTrace = null;
         this.faultType = null;
      }

      /**
       * Validates first, then advances the request-level Progress, then stores state, context,
       * shares and the request version under this object's monitor. Example: with 4 of 10 shares
       * done, an increment of 7 throws CPException and nothing changes.
       */
      private void update(int newSharesDone, ResourceProgressState resourceProgressState, ResourceContext resourceCxt, CPException cpEx,
              Progress progress) throws CPException {
         Assert.that(newSharesDone >= 0L, "Invalid shares done update with negative value: " + newSharesDone);
         Assert.notNull(resourceProgressState, "Resource progress status is null");
         Assert.notNull(resourceCxt, "Resource Context is null");
         if (newSharesDone + this.sharesDone > this.totalShares) {
            throw new CPException("Invalid share done update. New share done: " + newSharesDone + " + shares done so far: " + this.sharesDone
                    + " > total shares: " + this.totalShares);
         }
         progress.update(newSharesDone);
         synchronized (this) {
            this.resourceProgressState = resourceProgressState;
            this.resourceContext = resourceCxt;
            this.sharesDone += newSharesDone;
            this.version = progress.getVersion();
            if (cpEx != null) {
               this.faultMessage = cpEx.getMessage();
               this.faultStackTrace = XmlUtils.excludeInvalidXMLChars(ExceptionUtils.getStackTrace(cpEx));
               this.faultType = cpEx.getFaultType();
               this.faultTroubleshootHelper = cpEx.getFaultTroubleshootHelper();
            }
         }

      }

      /**
       * Same integer rule as for clones, for example 1 of 3 shares gives 33.
       */
      private int getPercentage() {
         return ProgressReportHandler.calculatePercentage(this.sharesDone, this.totalShares);
      }

      /**
       * Snapshot for the caller; fault details are included only when a fault type has been set.
       */
      private PrimeResourcesProgress toPrimeResourcesProgress() {
         PrimeResourcesProgress rp = new PrimeResourcesProgress();
         rp.percentage = getPercentage();
         rp.lastUpdatedVersion = this.version;
         rp.resourceProgressState = this.resourceProgressState;
         rp.resourceContext = this.resourceContext;

         if (this.faultType != null) {
            rp.fault = new Fault();
            rp.fault.message = this.faultMessage;
            rp.fault.stackTrace = this.faultStackTrace;
            rp.fault.type = this.faultType;
            rp.fault.troubleshootHelper = new FaultTroubleshootHelper(this.faultTroubleshootHelper);
         }
         return rp;
      }
   }


   /**
    * Request-level progress, shared by the update methods, listener threads and the cleanup
    * thread. Share count, state, version and fault fields change under the Progress monitor, and
    * that same monitor is what listener threads wait on; the expiration has its own lock object so
    * extending it never blocks behind an update.
    */
   public static final class Progress {

      /**
       * Read once from configuration when the class is initialised; every Progress uses this idle
       * time for its expiration.
       */
      private static TimeSpan progress_idle_expiration = (TimeSpan) ConfigManager.getProperty(NamedConfigKey.CP_PROGRESS_IDLE_EXPIRATION);

      private final Object lock = new Object();
      /**
       * Set at creation and pushed forward on each update and each getProgress lookup; the cleanup
       * thread acts on it only once the request is complete.
       */
      private Long expiration = System.currentTimeMillis() + progress_idle_expiration.getMilliSeconds();

      private final String requestId;

      // The top level WorkFlow
      private final Task task;

      /**
       * Task completion result; Incomplete means still running, any other value counts as
       * completed.
       */
      private CompletionResult state;

      private int sharesDone;
      /**
       * Starts at 1 and rises by one on each applied update or state refresh; clone and priming
       * snapshots copy it so a caller can tell which update they belong to.
       */
      private int version;

      private String faultMessage;
      private String faultStackTrace;
      private FaultType faultType;
      private FaultTroubleshootHelper faultTroubleshootHelper;

      private RequestProgressListener listener;

      // mapping clone UUID to its progress
      private final Map<String, VmProgress> cloneMap = new ConcurrentHashMap<String, VmProgress>();

      private PrimeResourceProgressHandler primeResourceProgressHandler;

      /**
       * State is read from the task right away, so a request registered after its task has
       * finished is already completed.
       */
      private Progress(String requestId, Task task) throws CPException {
         Assert.that(StringUtils.isNotEmpty(requestId), "Request Id is invalid: " + requestId);
         Assert.notNull(task, "Task is null");

         this.requestId = requestId;
         this.task = task;

         this.state = task.checkTaskState().getResult();
         this.sharesDone = 0;
         this.version = 1;
         this.faultMessage = null;
         this.faultStackTrace = null;
         this.faultType = null;
      }

      public int getVersion() {
         return this.version;
      }

      public TaskStateDo.CompletionResult getState() {
         return this.state;
      }

      public boolean isCompleted() {
         return getState() != CompletionResult.Incomplete;
      }

      /**
       * A request has at most one priming handler, so this count and the failure count below are
       * only ever 0 or 1.
       */
      public int getPrimeResourceSuccessCount() {
         if (this.primeResourceProgressHandler == null) {
            return 0;
         }

         return (this.primeResourceProgressHandler.resourceProgressState == ResourceProgressState.SUCCESS) ? 1 : 0;
      }

      public int getPrimeResourceFailureCount() {
         if (this.primeResourceProgressHandler == null) {
            return 0;
         }

         return (this.primeResourceProgressHandler.resourceProgressState == ResourceProgressState.FAILED) ? 1 : 0;
      }

      /**
       * Counts by scanning every clone on each call; clones that are queued, running, customizing
       * or cancelled count in neither total.
       */
      public int getCloneSuccessCount() {
         int count = 0;
         for (VmProgress cloneProgress : cloneMap.values()) {
            if (cloneProgress.status == CloneStatus.SUCCEEDED) {
               count++;
            }
         }
         return count;
      }

      public int getCloneFailureCount() {
         int count = 0;
         for (VmProgress cloneProgress : cloneMap.values()) {
            if (cloneProgress.status == CloneStatus.FAILED) {
               count++;
            }
         }
         return count;
      }

      public int getSuccessCount() {
         // PRIME requests report the priming outcome; every other request type reports clone
         // outcomes.
         switch (task.getRequest().getRequestType()) {
         case PRIME:
            return getPrimeResourceSuccessCount();
         default:
            return getCloneSuccessCount();
         }
      }

      public int getFailureCount() {
         switch (task.getRequest().getRequestType()) {
         case PRIME:
            return getPrimeResourceFailureCount();
         default:
            return getCloneFailureCount();
         }
      }

      /**
       * Request type, id and profiling times are read outside the monitor, with start and end
       * times -1 when the request has no profile entry. The rest is read under the Progress
       * monitor so state, percentage, version and counts come from one moment with respect to
       * update and updateState.
       */
      public RequestProgress toRequestProgress() {
         RequestProgress rp = new RequestProgress();
         rp.requestType = this.task.getRequest().getRequestType();
         rp.requestId = getRequestId();
         ProfileEntry profileEntry = this.task.getRequest().getProfileEntry();
         rp.startTime = profileEntry == null ? -1 : profileEntry.getStartTime();
         rp.endTime = profileEntry == null ? -1 : profileEntry.getEndTime();

         synchronized (this) {
            rp.state = toRequestProgressState(getState());
            rp.overallPercentage = getPercentage();
            rp.version = getVersion();

            rp.successCount = getSuccessCount();
            rp.failureCount = getFailureCount();

            if (getFaultType() != null) {
               rp.fault = new Fault();
               rp.fault.message = getFaultMessage();
               rp.fault.stackTrace = getFaultStackTrace();
               rp.fault.type = getFaultType();
               rp.fault.troubleshootHelper = new FaultTroubleshootHelper(getFaultTroubleshootHelper());
            }

            rp.cloneProgress = toCloneProgress();
            rp.primeResourcesProgress = toPrimeResourcesProgress();
         }
         return rp;
      }

      /**
       * Maps the task's completion result to the public state; null, or any result not listed,
       * gives null.
       */
      private RequestProgressState toRequestProgressState(CompletionResult taskState) {
         if (taskState == null) {
            return null;
         }

         switch (taskState) {
         case Incomplete:
            return RequestProgressState.RUNNING;
         case Success:
            return RequestProgressState.SUCCEEDED;
         case Canceled:
            return RequestProgressState.CANCELLED;
         case Failed:
            return RequestProgressState.FAILED;
         default:
            return null;
         }
      }

      /**
       * Returns null rather than an empty array when no clone has been registered; array order
       * follows the map's iteration order.
       */
      public CloneProgress[] toCloneProgress() {
         if (this.cloneMap.isEmpty()) {
            return null;
         }

         List<CloneProgress> cpl = new ArrayList<CloneProgress>();
         for (VmProgress vp : this.cloneMap.values()) {
            cpl.add(vp.toCloneProgress());
         }

         return cpl.toArray(new CloneProgress[cpl.size()]);
      }

      /**
       * Null when the request has no priming handler.
       */
      public PrimeResourcesProgress toPrimeResourcesProgress() {

         if (this.primeResourceProgressHandler == null) {
            return null;
         }

         return primeResourceProgressHandler.toPrimeResourcesProgress();

      }

      /**
       * Guarded by lock rather than the Progress monitor, so getProgress can extend it while
       * another thread holds the monitor.
       */
      private void extendExpiration() {
         synchronized (lock) {
            this.expiration = System.currentTimeMillis() + progress_idle_expiration.getMilliSeconds();
         }
      }

      /**
       * An incomplete request never expires however long it stays idle; a completed one expires
       * once the current time passes its last extension.
       */
      private boolean hasExpired() {
         if (this.isCompleted()) {
            return System.currentTimeMillis() > this.expiration;
         }
         return false;
      }

      /**
       * Extends the expiration, then adds shares under the monitor. If the increment would pass
       * the task's total, the count is set to the total and the method returns early; for example
       * 9 of 10 done plus 3 leaves 10. Otherwise, when this thread does not own the task's lock,
       * state and fault are refreshed from the task, then the version rises.
       */
      private void update(int newSharesDone) throws CPException {
         extendExpiration();

         Assert.that(newSharesDone >= 0L, "Invalid shares done udpate with negative value: " + newSharesDone);
         synchronized (this) {
            if (newSharesDone + this.sharesDone > task.getTotalShares()) {
               logger.debug("Some other thread has already advanced the progress.");
               this.sharesDone = task.getTotalShares();
               return;
            }
            this.sharesDone += newSharesDone;

            // if we are not the lock owner then go and grab the latest state
            if (!task.isLockOwner()) {
               this.state = task.checkTaskState().getResult();
               CPException fault = this.task.getFault();
               if (fault != null) {
                  // Here the message is also stripped of characters XML cannot carry, unlike the
                  // clone and priming paths.
                  this.faultMessage = XmlUtils.excludeInvalidXMLChars(fault.getMessage());
                  this.faultStackTrace = XmlUtils.excludeInvalidXMLChars(ExceptionUtils.getStackTrace(fault));
                  this.faultType = fault.getFaultType();
                  this.faultTroubleshootHelper = fault.getFaultTroubleshootHelper();
               }

            }

            this.version++;
            // Wakes every ProgressListenerExecutor blocked in wait on this Progress so it
            // re-checks the percentage and completion.
            notifyAll();
         }
      }

      /**
       * Refreshes state and fault from the task only when this thread does not own the task's
       * lock; a lock owner gets the expiration extended but no version bump and no notification.
       */
      private void updateState() throws CPException {
         extendExpiration();
         if (!task.isLockOwner()) {
            synchronized (this) {
               this.state = task.checkTaskState().getResult();
               CPException fault = this.task.getFault();
               if (fault != null) {
                  this.faultMessage = XmlUtils.excludeInvalidXMLChars(fault.getMessage());
                  this.faultStackTrace = XmlUtils.excludeInvalidXMLChars(ExceptionUtils.getStackTrace(fault));
                  this.faultType = fault.getFaultType();
                  this.faultTroubleshootHelper = fault.getFaultTroubleshootHelper();
               }
               this.version++;
               notifyAll();
            }
         }

      }

      /**
       * Rejects a second VmProgress with the same uuid; the public registerCloneProgress checks
       * the same thing before building the VmProgress.
       */
      private void registerCloneProgress(VmProgress vmp) throws CPException {
         Assert.notNull(vmp, "VmProgress is null");
         if (this.cloneMap.get(vmp.uuid) != null) {
            throw new CPException("VmProgress :" + vmp.uuid + " is already registered");
         }
         this.cloneMap.put(vmp.uuid, vmp);
      }

      private VmProgress getCloneProgress(String uuid) {
         return this.cloneMap.get(uuid);
      }

      /**
       * At most one priming handler per request; a second registration throws.
       */
      private void registerResourcePrimingProgress(PrimeResourceProgressHandler ph) throws CPException {
         Assert.notNull(ph, "PrimeResourceProgressHandler is null");
         if (this.primeResourceProgressHandler != null) {
            throw new CPException("PrimeResourceProgressHandler for request :" + this.requestId + " is already registered");
         }
         this.primeResourceProgressHandler = ph;
         logger.debug("Registered resource priming progress for request: {}", this.requestId);

      }

      private PrimeResourceProgressHandler getPrimeResourceProgressHandler() {
         return this.primeResourceProgressHandler;
      }

      public String getRequestId() {
         return requestId;
      }

      /**
       * The total comes from the task on each call rather than from a stored value.
       */
      public Integer getTotalShares() {
         return task.getTotalShares();
      }

      public Integer getSharesDone() {
         return sharesDone;
      }

      public void requestIncrementalProgress() throws CPException {
         task.requestIncrementalProgress();
      }

      public RequestProgressListener getListener() {
         return listener;
      }

      /**
       * Request-wide percentage from shares done against the task's current total; for example 30
       * of 120 gives 25.
       */
      public int getPercentage() {
         return ProgressReportHandler.calculatePercentage(sharesDone, task.getTotalShares());
      }

      public String getFaultMessage() {
         return faultMessage;
      }

      public String getFaultStackTrace() {
         return faultStackTrace;
      }

      public FaultType getFaultType() {
         return faultType;
      }

      public FaultTroubleshootHelper getFaultTroubleshootHelper() {
         return faultTroubleshootHelper;
      }
   }

   /**
    * The cleanup thread starts as soon as the singleton exists.
    */
   private ProgressReportHandler() {
      progressCleanupThread.start();
   }

   /**
    * Double-checked locking on the volatile field: the unsynchronised read skips the lock once the
    * instance exists, and the second check under the class lock stops two threads from each
    * creating one.
    */
   public static ProgressReportHandler getInstance() {
      if (singleton == null) {
         synchronized (ProgressReportHandler.class) {
            if (singleton == null) {
               singleton = new ProgressReportHandler();
            }
         }
      }
      return singleton;
   }

   /**
    * Stops the cleanup thread by setting its flag and interrupting its sleep, then drops the
    * instance; the next getInstance builds a new handler with an empty map, so earlier
    * registrations are no longer reachable through it.
    */
   public static synchronized void teardown() {
      if (singleton != null) {
         singleton.progressCleanupThread.cancelled = true;
         singleton.progressCleanupThread.interrupt();
         singleton = null;
      }
   }

   /**
    * Integer percentage truncated toward zero; a total of zero or less gives 0 rather than
    * dividing by zero. Example: 7 of 9 shares gives 700 / 9 = 77.
    */
   private static int calculatePercentage(int done, int total) {
      if (total <= 0) {
         return 0;
      }
      return (int)((done) * 100 / total);
   }

   /**
    * A listener must start with a last notification percentage of 0 and an interval from 1 to 100
    * inclusive; a null listener passes unchecked.
    */
   private void checkListener(RequestProgressListener rpl) throws CPInvalidProgressListenerException {
      if (rpl != null) {
         if (rpl.getLastNotificationPercentage() != 0) {
            throw new CPInvalidProgressListenerException("Progress listener has an invalid (non 0) initial " + "lastNotificationPct: "
                    + rpl.getLastNotificationPercentage());
         }

         if ((rpl.getNotificationPctInterval() <= 0) || (rpl.getNotificationPctInterval() > 100)) {
            throw new CPInvalidProgressListenerException("Invalid Progress Listener, notificationPctInterval is : "
                    + rpl.getNotificationPctInterval());
         }
      }

   }
   /**
    * Creates and registers the request-level Progress, failing if the id is already registered; a
    * listener, if given, is checked and then handed to the pool, where it runs until it has
    * reported completion.
    */
   public void register(String requestId, Task topLevelTask, RequestProgressListener rpl) throws CPException {
      Assert.that(!StringUtils.isEmpty(requestId), "Invalid requestId: " + requestId);
      Assert.notNull(topLevelTask, "Task is null");

      final Progress progress = new Progress(requestId, topLevelTask);
      registerProgress(progress);

      if (rpl != null) {
         checkListener(rpl);
         progressListenerExecutor.execute(new ProgressListenerExecutor(requestId, rpl));
      }
   }
   /**
    * Registers a clone whose context is not known yet.
    */
   public void registerCloneProgress(String requestId, String cloneUUID, int cloneTotalShares) throws CPException {
      registerCloneProgress(requestId, cloneUUID, null, cloneTotalShares);
   }


   /**
    * Requires the request to be registered first and the clone uuid to be new for that request; a
    * total of zero shares is allowed and then always reads as 0 percent.
    */
   public void registerCloneProgress(String requestId, String cloneUUID, CloneContext cloneContext, int cloneTotalShares) throws CPException {
      Assert.that(!StringUtils.isEmpty(requestId), "Invalid requestId: " + requestId);
      Assert.that(!StringUtils.isEmpty(cloneUUID), "Invalid cloneUUID: " + cloneUUID);
      Assert.that(cloneTotalShares >= 0L,
              "Invalid Clone total shares: " + cloneTotalShares + ".  It must not be a negative number");

      Progress progress = this.progressMap.get(requestId);
      if (progress == null) {
         throw new CPException("Cannot register Clone progress object for request: " + requestId + "and clone: " + cloneUUID
                 + " as the Overall progress object is not found.");
      }
      if (progress.cloneMap.get(cloneUUID) != null) {
         throw new CPException(
                 "Cannot register Clone progress object for request: " + requestId + "and clone: " + cloneUUID + " as the Clone Progress object is already present.");
      }
      VmProgress vmp = new VmProgress(cloneUUID, cloneContext, cloneTotalShares);
      progress.registerCloneProgress(vmp);

   }

   /**
    * Same order rule as for clones: the request must already be registered, and only one priming
    * handler may be attached.
    */
   public void registerResourcePrimingProgress(String requestId, ResourceContext resourceCxt, int totalShares) throws CPException {
      Assert.that(!StringUtils.isEmpty(requestId), "Invalid requestId: " + requestId);
      Assert.notNull(resourceCxt, "Invalid resource Context");
      Assert.that(totalShares >= 0L, "Invalid total shares: " + totalShares + ". It must not be a negative number");

      Progress progress = this.progressMap.get(requestId);
      if (progress == null) {
         throw new CPException(
                 "Cannot register Prime Resource progress for request: " + requestId + " as the overall progress object is not found.");
      }
      if (progress.primeResourceProgressHandler != null) {
         throw new CPException(
                 "Cannot register Prime Resources progress for request: " + requestId + " as the progress handler is already present.");
      }
      PrimeResourceProgressHandler ph = new PrimeResourceProgressHandler(resourceCxt, totalShares);
      progress.registerResourcePrimingProgress(ph);
   }

   /**
    * Advances only the request-level count; clone and priming counts are untouched.
    */
   public void updateOverallProgress(String requestId, int newSharesDone) throws CPException {
      Assert.that(!StringUtils.isEmpty(requestId), "Invalid requestId: " + requestId);

      Progress progress = this.progressMap.get(requestId);
      if (progress == null) {
         throw new CPException("Cannot update request: " + requestId + " as the progress object is not found.");
      }

      progress.update(newSharesDone);
   }

   /**
    * Used for state changes that carry no shares; apart from extending the expiration it does
    * nothing when this thread owns the task's lock.
    */
   public void updateStateProgress(String requestId) throws CPException {
      Assert.that(!StringUtils.isEmpty(requestId), "Invalid requestId: " + requestId);

      Progress progress = this.progressMap.get(requestId);
      if (progress == null) {
         throw new CPException("Cannot update request: " + requestId + " as the progress object is not found.");
      }

      progress.updateState();
   }

   /**
    * Looks up the request and clone, then applies the update. Once a clone has FAILED, later
    * updates are ignored without error, even ones that would otherwise throw; any other current
    * status goes through the transition and share checks in VmProgress.update.
    */
   public void updateCloneProgress(String requestId, String cloneUUID, CloneContext cloneContext, int newSharesDone, CloneStatus status,
           CPException cpEx) throws CPException {
      Assert.that(!StringUtils.isEmpty(requestId), "Invalid requestId: " + requestId);
      Assert.that(!StringUtils.isEmpty(cloneUUID), "Invalid cloneUUID: " + cloneUUID);
      Assert.that(newSharesDone >= 0L, "Invalid shares done: " + newSharesDone + ".  It must not be a negative number");
      Assert.notNull(status, "Status is null");

      Progress progress = this.progressMap.get(requestId);
      if (progress == null) {
         throw new CPException("Cannot update progress for request: " + requestId + " as the progress object is not found.");
      }
      VmProgress vmp = progress.getCloneProgress(cloneUUID);
      if (vmp == null) {
         throw new CPException("Cannot update progress for request: " + requestId + " and clone UUID: " + cloneUUID
                 + " as the clone progress object is not found.");
      }
      if (vmp.status != CloneStatus.FAILED) {
         vmp.update(newSharesDone, status, cloneContext, cpEx, progress);
      }
   }

   /**
    * Applies a priming update through the request's handler; there is no transition check, so any
    * state may follow any other.
    */
   public void updateResourcePrimingProgress(String requestId, ResourceContext resourceCxt, ResourceProgressState imgState, int newSharesDone,
           CPException cpEx) throws CPException {

      Assert.that(!StringUtils.isEmpty(requestId), "Invalid requestId: " + requestId);
      Assert.notNull(resourceCxt, "Invalid Resource Context");
      Assert.that(newSharesDone >= 0L, "Invalid shares done: " + newSharesDone + ".  It must not be a negative number");
      Assert.notNull(imgState, "Status is null");

      Progress progress = this.progressMap.get(requestId);
      if (progress == null) {
         throw new CPException("Cannot update progress for request: " + requestId + " as the progress object is not found.");
      }

      PrimeResourceProgressHandler ph = progress.getPrimeResourceProgressHandler();
      if (ph == null) {
         throw new CPException(
                 "Cannot update progress for request: " + requestId + " as the prime resource progress object is not found.");
      }

      ph.update(newSharesDone, imgState, resourceCxt, cpEx, progress);
   }

   public boolean isRegistered(String requestId) {
      return progressMap.containsKey(requestId);
   }

   private void registerProgress(Progress progress) throws CPException {
      Progress existingProgress = progressMap.get(progress.getRequestId());
      if (existingProgress != null) {
         throw new CPException("Progress is already registered for request: " + progress.getRequestId());
      }
      progressMap.put(progress.getRequestId(), progress);
   }

   /**
    * Returns a new list holding the values present at the time, so callers can iterate while
    * entries are added or removed.
    */
   public List<Progress> getAllProgress() {
      List<Progress> ret = new ArrayList<Progress>();
      ret.addAll(this.progressMap.values());
      return ret;
   }

   /**
    * Every successful lookup also extends the request's expiration, so the cleanup thread does not
    * remove a completed request that is being read repeatedly.
    */
   public Progress getProgress(String requestId) throws CPException {
      Progress progress = this.progressMap.get(requestId);
      if (progress == null) {
         throw new CPException("Cannot get progress for request: " + requestId + " as the progress object is not found.");
      }
      progress.extendExpiration();
      return progress;
   }

   /**
    * Called only by the cleanup thread.
    */
   private void removeProgress(String requestId) {
      if (logger.isDebugEnabled()) {
         logger.debug("Progress: " + requestId + " is being removed.");
      }
      this.progressMap.remove(requestId);
   }

   /**
    * One listener's loop: it re-reads the percentage and either waits on the Progress or reports,
    * until it has reported a completed state. Example with interval 10: last notified at 20 and
    * now 27 while running, it waits; at 31 it calls onProgress; once completed it reports
    * regardless of the gap and exits.
    */
   private class ProgressListenerExecutor implements Runnable {
      private final String requestId;
      private final RequestProgressListener listener;
      private final int interval;

      private ProgressListenerExecutor(String requestId, RequestProgressListener rpl) {
         Assert.notNull(requestId, "requestId is null");
         Assert.notNull(rpl, "Listener is null");
         this.requestId = requestId;
         this.listener = rpl;
         // The interval is read once here; later changes on the listener are not seen.
         this.interval = listener.getNotificationPctInterval();
      }

      @Override
      public void run() {
         boolean hasNotifiedCompletion = false;
         Progress progress = null;
         // Look the progress up again on every round; it may have expired
         // and been removed from the map in the meantime.
         do {
            // If the request has been removed, the thread logs and ends without a final report.
            try {
               progress = ProgressReportHandler.getInstance().getProgress(requestId);
            } catch (Exception e) {
               logger.error("Failed to retrieve Progress with request Id: " + requestId, e);
               return;
            }

            // The check and the wait share the Progress monitor, so an update cannot slip in
            // between them and its notifyAll cannot be missed.
            synchronized (progress) {
               int newPct = progress.getPercentage();
               int lastPct = this.listener.getLastNotificationPercentage();
               boolean completed = progress.isCompleted();

               if (((newPct - lastPct) < this.interval) && !completed) {
                  try {
                     // wait instead of sleep so that progress updates wake
                     // us up; the timeout keeps us from waiting forever.
                     progress.wait(PROGRESS_WAIT_TIMEOUT_MS);
                  } catch (InterruptedException e) {
                     // The interrupt flag is restored and the loop carries on.
                     logger.warn("ProgressListnerExecutor interrupted while waiting for progress");
                     Thread.currentThread().interrupt();
                  }
               } else {
                  // The snapshot and the callback run while the monitor is held, so updates to
                  // this request block until onProgress returns.
                  this.listener.onProgress(progress.toRequestProgress());
                  if (completed) {
                     hasNotifiedCompletion = true;
                  }
               }
            }
         } while (!hasNotifiedCompletion);
         logger.info("ProgressListenerExecutor for request " + progress.getRequestId() + " exiting");
      }
   }

   /**
    * Wakes every minute and removes requests whose hasExpired is true; removing while iterating is
    * allowed because the map is a ConcurrentHashMap.
    */
   private class ProgressCleanup extends Thread {

      private static final long SLEEP_INTERVAL = 60 * 1000;
      private volatile boolean cancelled = false;

      @Override
      public void run() {
         // The volatile flag is set by teardown, whose interrupt ends the sleep early so the flag
         // is seen without waiting the full minute.
         while (!cancelled) {
            try {
               Thread.sleep(SLEEP_INTERVAL);
               if (logger.isDebugEnabled()) {
                  logger.debug("Prepare to clean up expired progresses");
               }
               for (Progress progress : progressMap.values()) {
                  if (progress.hasExpired()) {
                     if (logger.isDebugEnabled()) {
                        logger.debug("Progress: " + progress.requestId + " has expired.  Removing it");
                     }
                     removeProgress(progress.requestId);
                  }
               }
            } catch (InterruptedException e) {
               logger.warn("ProgressCleanup thread interrupted");
               // Restores the interrupt status; the loop condition, not the interrupt, decides
               // whether to exit.
               Thread.currentThread().interrupt();
            }
         }
         logger.info("ProgressCleanup thread exiting");
      }
   }
}
