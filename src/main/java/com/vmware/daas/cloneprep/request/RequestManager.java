/*
 * Keeps every request in a map keyed by a random UUID and collects profile entries per request id,
 * plus a shared "system" bucket. runRequest ties a master task to its request and registers a
 * completion callback that ends profiling and marks the request done before the workflow engine
 * starts the task. A background thread created with the singleton wakes each minute. It drops
 * requests completed over an hour ago, with their profile lists, and ended system profile entries
 * past the same age. teardown stops that thread and clears the singleton, so the next getInstance
 * builds fresh maps and a new thread.
 */
package com.vmware.daas.cloneprep.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.daas.cloneprep.service.RequestProgressListener;
import com.vmware.daas.cloneprep.service.RequestType;
import com.vmware.daas.cloneprep.workflowengine.ProgressRegisterableTask;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.daas.cloneprep.workflowengine.WorkflowEngine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class RequestManager {
   private static final CPLogger logger = new CPLogger(RequestManager.class);

   /**
    * Fires when the master task completes. It looks the request up by the task's request id and
    * ends the request's profile entry, if profiling is on, before marking the request done.
    */
   public class RequestCompletionEventHandler extends Task.TaskCompletionEventHandler {

      public RequestCompletionEventHandler(Task param) {
         super(param);
      }

      @Override
      public void invoke() throws CPException {
         final String requestId = ((Task) callbackParam).getRequestId();
         final Request request = requestMap.get(requestId);

         if (ProfileEntry.isEnabled()) {
            final ProfileEntry rpe = request.getProfileEntry();
            if (rpe != null) {
               rpe.end();
            }
         }
         request.done();
      }
   }

   /**
    * Volatile, so the double-checked creation in getInstance never exposes a partly built
    * instance.
    */
   private static volatile RequestManager singleton;

   /**
    * Keys are request ids or the literal "system". Each list is a LinkedList guarded by locking on
    * the list itself.
    */
   private final Map<String, List<ProfileEntry>> requestToPeMap = new ConcurrentHashMap<String, List<ProfileEntry>>();
   private final Map<String, Request> requestMap = new ConcurrentHashMap<String, Request>();
   
   private final RequestCleanup requestCleanupThread = new RequestCleanup();
   private static final GsonBuilder jsonBuilder = new GsonBuilder();

   /**
    * 60 * 1000 * 60 ms is 3,600,000 ms, which is one hour. SYSTEM_PROFILE_TTL below is the same
    * hour.
    */
   private static final long REQUEST_TTL = 60 * 1000 * 60;
   private static final long SYSTEM_PROFILE_TTL = 60 * 1000 * 60;
   
   private class RequestCleanup extends Thread {
      /**
       * Sweeps run once a minute, so an expired item can outlive its TTL by up to about a minute.
       */
      private static final long SLEEP_INTERVAL = 60 * 1000L;
      /**
       * Volatile, so the write made by teardown on another thread is seen by this loop.
       */
      private volatile boolean cancelled = false;

      @Override
      public void run() {
         while (!cancelled) {
            try {
               Thread.sleep(SLEEP_INTERVAL);

               if (logger.isDebugEnabled()) {
                  logger.debug("Prepare to clean up expired request");
               }

               // Removing from a ConcurrentHashMap while iterating its values is allowed, because
               // the iterator is weakly consistent.
               for (Request request : requestMap.values()) {
                  if (isRequestExipred(request)) {
                     if (logger.isDebugEnabled()) {
                        logger.debug("Request " + request.getRequestName() + " with ID = " + request.getRequestId()
                              + " has expired.  Removing it");
                     }

                     synchronized (requestMap) {
                        requestMap.remove(request.getRequestId());
                     }
                     synchronized (requestToPeMap) {
                        requestToPeMap.remove(request.getRequestId());
                     }
                  }
               }

               List<ProfileEntry> sysPeList = null;

               synchronized (requestToPeMap) {
                  sysPeList = requestToPeMap.get("system");
               }

               if (sysPeList == null) {
                  continue;
               }
               
               synchronized(sysPeList) {
                  Iterator<ProfileEntry> it = sysPeList.iterator();
                  while (it.hasNext()) {
                     ProfileEntry pe = it.next();
                     // An entry goes only once it has ended and its end time is over an hour old,
                     // or is -1. For example, an entry ended at time T is removed on the first
                     // sweep after T + 3,600,000.
                     if (pe.hasEnded() && (pe.getEndTime() + SYSTEM_PROFILE_TTL < System.currentTimeMillis() || pe.getEndTime() == -1)) {
                        it.remove();
                     }
                  }
               }
            } catch (InterruptedException e) {
               logger.warn("ProgressCleanup thread interrupted");
               // Reset the interrupted flag
               Thread.currentThread().interrupt();
            }
         }

         logger.info("ProgressCleanup thread exiting");
      }
   }

   /**
    * Every construction starts its own cleanup thread, which is why creation is guarded to a
    * single instance.
    */
   private RequestManager() {
      requestCleanupThread.start();
   }

   /**
    * Static synchronized locks RequestManager.class, the same lock getInstance uses for creation,
    * so teardown and creation never interleave.
    */
   public synchronized static void teardown() {
      if (singleton != null) {
         singleton.requestCleanupThread.cancelled = true;
         singleton.requestCleanupThread.interrupt();
         singleton = null;
      }
   }

   public static RequestManager getInstance() {
      if (singleton == null) {
         synchronized (RequestManager.class) {
            if (singleton == null) {
               singleton = new RequestManager();
            }
         }
      }
      return singleton;
   }

   public Request createNewRequest(String requestName, RequestType requestType) {
      return createRequest(requestName, requestType);
   }

   public Request createNewInternalRequest(String requestName) {
      return createRequest(requestName, RequestType.INTERNAL);
   }

   /**
    * The id comes from a random UUID. INTERNAL requests get the InternalRequest subtype; every
    * other type gets a plain Request.
    */
   private Request createRequest(String requestName, RequestType requestType) {
      Request request;
      final String requestId = UUID.randomUUID().toString();
      
      if (requestType == RequestType.INTERNAL) {
         request = new Request.InternalRequest(requestId, requestName);
      } else {
         request = new Request(requestId, requestName, requestType);
      }

      synchronized (requestMap) {
         requestMap.put(requestId, request);
      }
      return request;
   }

   /**
    * This method cancels the currently running request.
    *
    * @param requestId
    *           Request ID of the request to cancel.
    * @throws CPException
    *            If request ID is invalid.
    */
   public void cancelRequest(String requestId) throws CPException {
      Assert.notNull(requestId, "Request Id cannot be null");

      final Request request = requestMap.get(requestId);
      if (request == null) {
         throw new CPException("Request is not found: " + requestId);
      }

      final Task masterTask = request.getMasterTask();
      Assert.notNull(masterTask, "Unable to find master task associated with request: " + requestId);

      masterTask.requestCancel();
      request.done();
   }

   /**
    * Does nothing when profiling is disabled. A second lookup under the map lock ensures
    * concurrent first callers for the same id share one list.
    */
   public void addProfileEntry(String requestId, ProfileEntry pe) {
      if (!ProfileEntry.isEnabled()) {
         return;
      }

      List<ProfileEntry> peList = requestToPeMap.get(requestId);
      if (peList == null) {
         synchronized (requestToPeMap) {
            peList = requestToPeMap.get(requestId);
            if (peList == null) {
               peList = new LinkedList<ProfileEntry>();
               requestToPeMap.put(requestId, peList);
            }
         }
      }
      synchronized (peList) {
         peList.add(pe);
      }
   }

   /**
    * The task is assigned and its callbacks are registered before start, because completion can
    * fire as soon as the task starts. The progress listener is registered only for tasks that
    * support progress reporting.
    */
   public void runRequest(Request request, Task masterTask, RequestProgressListener rpListener) throws CPException {
      Assert.notNull(request, "request is null");
      Assert.notNull(masterTask, "Task cannot be null");

      request.assignTask(masterTask);

      masterTask.registerCompletionCallback(new RequestCompletionEventHandler(masterTask));
      
      if (masterTask instanceof ProgressRegisterableTask) {
         final ProgressRegisterableTask task = (ProgressRegisterableTask) masterTask;
         task.registerProgressReport(rpListener);
      }

      // Starting task should be the last step of a request, since the
      // completion callback can happen as soon as the task starts
      WorkflowEngine.getInstance().startNewTask(masterTask);
   }

   /**
    * A completed request expires 60 minutes after its completion time and is
    * then removed by the cleanup thread.
    *
    * @param request
    *           Request to check
    * @return True if request expired; False otherwise.
    */
   private final static boolean isRequestExipred(Request request) {
      Assert.notNull(request, "Request is null");

      if (!request.isCompleted()) {
         return false;
      }
      return request.getCompletionTime() + REQUEST_TTL < System.currentTimeMillis();
   }

   /**
    * If requestId is "system" (any case), profiling information only for the
    * system is generated.
    */
   public String getJsonPorfilingReport(String requestId) {
      Assert.notNull(requestId, "RequestId cannot be null");

      // Assert that profiling is enabled
      final boolean profilingEnabled = (Boolean) ConfigManager.getProperty(NamedConfigKey.CP_ENABLE_PROFILING);
      Assert.that(profilingEnabled, "Profiling is not enabled.");

      // Any casing of "system" is replaced by the literal "system". This makes the identity
      // comparison with != further down treat it as the system bucket.
      if (StringUtils.equalsIgnoreCase(requestId, "system")) {
         requestId = "system";
      } else {
         // First check whether the request id is valid
         final Request request = requestMap.get(requestId);
         Assert.notNull(request,
               "Request cannot be found, the request might already " + "expired or the request Id: " + requestId
                     + " is invalid.");

         // Let's assert that the request is in finished state
         Assert.that(request.isCompleted(),
               "Profile report for request: " + requestId
                     + " cannot be generated as the " + "request is not yet completed.");
      }

      // The list is copied to an array so filtering and JSON conversion run outside the map lock.
      ProfileEntry[] peArray = null;
      synchronized (requestToPeMap) {
         final List<ProfileEntry> peList = requestToPeMap.get(requestId);
         if (peList != null) {
            peArray = peList.toArray(new ProfileEntry[peList.size()]);
         }
      }

      // If there is no entry from system profile, it's ok, we still want to
      // proceed
      if (requestId != "system") {
         // Ordinary requests must have entries. The system bucket may be missing and then returns
         // null instead of JSON.
         Assert.notNullOrEmpty(peArray, "Profile Entries cannot be found, "
               + "the entries might have already expired for request Id: " + requestId);
      }

      if (peArray == null)
         return null;

      List<ProfileEntry.JsonProfileEntry> plist = new ArrayList<ProfileEntry.JsonProfileEntry>();
      for (ProfileEntry pe : peArray) {
         // Only ended entries are reported, so a list with none ended serializes as "[]".
         if (pe.hasEnded()) {
            plist.add(pe.toJsonEntry());
         }
      }

      // A new Gson is built from the shared builder on each call.
      final Gson json = jsonBuilder.create();
      return json.toJson(plist);
   }
}
