/*
 * Drives pod federation initialize, join, unjoin, uninitialize and eject requests through the task
 * framework, using a shared tracker object keyed by the local pod id as a cluster-wide lock. The
 * public entry points on the singleton build init parameters, then create and submit a task whose
 * handler comes from the registered factory, and return a TaskInfo read back from the task store.
 * The handler takes the tracker lock and stores its task id there. It then starts a background
 * thread for the admin operation and polls every five seconds until that thread finishes and
 * federation state settles, or until thirty minutes have passed since initialization. It then
 * releases the lock, records the result and sends an event, while a listener attached for
 * initialize and join does global LDAP follow-up work once the task finishes successfully.
 */
package com.solbevo.vdi.vlsi.server.federation;

import com.solbevo.vdi.adamwrapper.adam.AdamPodAdminRoleAssignmentManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.objects.AdamPodAdminRoleAssignment;
import com.solbevo.vdi.common.admin.AdminException;
import com.solbevo.vdi.common.admin.AdminUtils;
import com.solbevo.vdi.common.taskframework.PersistentTaskImpl;
import com.solbevo.vdi.common.taskframework.Progress;
import com.solbevo.vdi.common.taskframework.Result;
import com.solbevo.vdi.common.taskframework.Task;
import com.solbevo.vdi.common.taskframework.TaskCreationException;
import com.solbevo.vdi.common.taskframework.TaskException;
import com.solbevo.vdi.common.taskframework.TaskImpl;
import com.solbevo.vdi.common.taskframework.TaskImplException;
import com.solbevo.vdi.common.taskframework.TaskImplFactory;
import com.solbevo.vdi.common.taskframework.TaskListener;
import com.solbevo.vdi.common.taskframework.TaskManager;
import com.solbevo.vdi.common.taskframework.TaskNotFoundException;
import com.solbevo.vdi.common.taskframework.TaskNotRecoveredException;
import com.solbevo.vdi.common.taskframework.TaskSpecifier;
import com.solbevo.vdi.common.taskframework.TaskValueNotSetException;
import com.solbevo.vdi.common.taskframework.ViewAPITaskUtils;
import com.solbevo.vdi.common.taskmanager.TaskAccess;
import com.solbevo.vdi.common.taskmanager.TrackerHelper;
import com.solbevo.vdi.commonutils.ProfilingLog;
import com.solbevo.vdi.dal.DALContext;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.DefaultDALContext;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.linkedmode.CPAKeyPairRotationManager;
import com.solbevo.vdi.linkedmode.CPAKeyPairUtils;
import com.solbevo.vdi.linkedmode.security.LinkedModeCertificateManager;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultException;
import com.solbevo.vdi.sharedcredman.SharedCredException;
import com.solbevo.vdi.sharedcredman.SharedCredManager;
import com.solbevo.vdi.tracker.AddException;
import com.solbevo.vdi.tracker.RemoveException;
import com.solbevo.vdi.tracker.TrackerInstance;
import com.solbevo.vdi.tracker.TrackerManager;
import com.solbevo.vdi.tracker.TrackerObject;
import com.solbevo.vdi.tracker.UpdateException;
import com.solbevo.vdi.vlsi.binding.vdi.entity.PodId;
import com.solbevo.vdi.vlsi.binding.vdi.users.GlobalAccessGroup;
import com.solbevo.vdi.vlsi.binding.vdi.users.Role;
import com.solbevo.vdi.vlsi.messages.Message;
import com.solbevo.vdi.vlsi.messages.MessageAttribute;
import com.solbevo.vdi.vlsi.messages.MessageId;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.ConnectionServerIdX;
import com.solbevo.vdi.vlsi.server.entity.GlobalAccessGroupIdX;
import com.solbevo.vdi.vlsi.server.entity.PodIdX;
import com.solbevo.vdi.vlsi.server.entity.TaskIdX;
import com.solbevo.vdi.vlsi.server.task.TaskEntityDefinition;
import com.solbevo.vdi.vlsi.server.users.GlobalAccessGroupManager;
import com.solbevo.vdi.vlsi.server.users.RoleManager;
import com.solbevo.vdi.vlsi.server.users.UnauthenticatedAccessUserManager;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.ProfileUtil;
import com.solbevo.vdi.vlsi.server.vdi.task.TaskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class PodFederationOperationController {
   /**
    * Written as the federation display name by the initialize worker thread, until a name arrives
    * through synchronization.
    */
   private static final String POD_FEDERATION_DEFAULT_NAME = "Horizon Cloud Pod Federation";

   /**
    * Each constant carries viewApiName, the lower-case name stored in the tracker object and used
    * in events and profiling operation names. Task init parameters carry the constant name instead
    * (for example "JOIN"), which valueOf parses back in the handler. ERROR is written into the
    * tracker only by startup cleanup, and EJECT is not accepted by createAndSubmitTask.
    */
   public static enum PodFederationOperationType {
      INIT("initialize"),
      JOIN("join"),
      UNJOIN("unjoin"),
      UNINIT("uninitialize"),
      EJECT("eject"),
      ERROR("error");

      public String viewApiName;

      private PodFederationOperationType(String name) { this.viewApiName = name; }
   };

   /**
    * Keys of the task init-parameter map; the handler's initialize reads the same keys, so both
    * sides must change together. The password key is dropped from the map before it is handed back
    * to the task framework.
    */
   static public final String FEDERATION_OPERATION_TYPE = "PodFederationOperationType";
   static public final String JOIN_REMOTE_SERVER_ADDR = "JoinRemoteServerAddr";
   static public final String JOIN_USER_NAME = "JoinUserName";
   static public final String JOIN_PASSWORD = "JoinPassword";

   private static final ProfileUtil.ServiceName serviceName = ProfileUtil.ServiceName.PodFederation;

   private static final Logger log = Logger.getLogger(PodFederationOperationController.class);
   private static Logger profileLog = ProfilingLog.getLogger(PodFederationOperationController.class);

   // Task Timeout milliseconds, 30 minutes
   public static final int POD_FEDERATION_TASK_TIMEOUT_MS = 30 * 60 * 1000;
   /**
    * Shared converter used by toTaskInfo to copy a persisted task record into a TaskInfo.
    */
   private static final TaskUtil.TaskInfoUtil taskInfoUtil = new TaskUtil.TaskInfoUtil();
   private static final String POD_FEDERATION_TASK_FACTORY_NAME = "PodFederationTaskFactory";
   /**
    * Built during class initialization, before the static block below registers the factory, so
    * the constructor reads the local pod guid once and every later tracker call keys on that
    * value.
    */
   private static final PodFederationOperationController singleton = new PodFederationOperationController();
   private PodFederationTrackerHelper trackerHelper = null;
   private String podId = null;
   /**
    * Set after the first call to getActivePodFederationOperation so the stale-tracker cleanup in
    * onStartup runs once per process, whether or not it succeeded.
    */
   private boolean onStartupCalled = false;

   static {
      // Registers the factory under the same name that createAndSubmitTask passes to the task
      // controller; a registration failure is only logged at debug level.
      try {
         log.debug("registering PodFederationTaskFactory");
         TaskAccess.getTaskController().registerTaskImplFactory(POD_FEDERATION_TASK_FACTORY_NAME,
               new PodFederationTaskFactory());
      } catch (TaskImplException ex) {
         if (log.isDebugEnabled()) {
            log.debug("Failed to register ProvisioningTaskFactory", ex);
         }
      }

   }

   private PodFederationOperationController() {
      trackerHelper = new PodFederationTrackerHelper();
      // Fetched once; getPodId and every tracker helper method use this cached value for the
      // lifetime of the singleton.
      podId = FederationUtil.getLMVLocalPodGuid();
   }

   public static final PodFederationOperationController getInstance() {
      return singleton;
   }

   public String getPodId() {
      return podId;
   }

   private PodFederationTrackerHelper getTrackerHelper() {
      return trackerHelper;
   }

   /**
    * Thrown by obtainTrackerLock when a tracker object already exists for the pod. Its three
    * fields are copied from that object, so taskId stays null until the holding task has called
    * updateTrackerWithTaskId.
    */
   public static class ConcurrentFederationOpFault extends Exception {
      private static final long serialVersionUID = 1L;

      String nodeName;
      String operation;
      String taskId;

      public Message getVlsiMessage() {
         Message message;

         // Chooses the message variant: without a task id only the operation and node are
         // reported; with one, the id is also converted through TaskIdX and added.
         if (taskId == null) {
            message = new Message(MessageId.POD_FEDERATION_CONCURRENT_OPERATION);
         } else {
            message = new Message(MessageId.POD_FEDERATION_CONCURRENT_OPERATION_WITH_TASK);
            TaskIdX taskIdX = new TaskIdX(taskId);
            message.put(MessageAttribute.TASK_ID, taskIdX.getId());
         }

         message.put(MessageAttribute.CONCURRENT_OPERATION_NAME, operation);
         message.put(MessageAttribute.NODE_NAME, nodeName);

         return message;
      }

      /**
       * eject uses this text as the invalid-request message, so the rendered message, not the
       * exception class name, is what its callers see.
       */
      @Override
      public String toString() {
         return getVlsiMessage().toString();
      }
   }

   /**
    * Wraps one tracker instance. A tracker object whose key is the local pod id means a federation
    * operation is in progress, and its fields record the holding node, the operation name and,
    * later, the task id. The lock methods are synchronized on this single helper instance, which
    * serializes callers within this server.
    */
   private static class PodFederationTrackerHelper {
      public static final String POD_FEDERATION_TRACKER_NAME = "TRACKER_POD_FEDERATION";
      public static final String TO_PARAM_NODE_NAME = "NODE_NAME";
      public static final String TO_PARAM_OP_NAME = "OP_NAME";
      public static final String TO_PARAM_TASK_ID = "TASK_ID";

      private final TrackerInstance podOpTracker = TrackerManager.getInstance()
            .getTrackerInstance(PodFederationTrackerHelper.POD_FEDERATION_TRACKER_NAME);

      private ConcurrentFederationOpFault concurrentFaultFromTracker(TrackerObject to) {
         ConcurrentFederationOpFault e = new ConcurrentFederationOpFault();

         e.nodeName = to.getString(TO_PARAM_NODE_NAME);
         e.operation = to.getString(TO_PARAM_OP_NAME);
         e.taskId = to.getString(TO_PARAM_TASK_ID);

         return e;
      }

      /**
       * Returns the operation name stored for the local pod, for example "join" while a join holds
       * the lock, or null when no object is tracked.
       */
      private synchronized String getActiveOperation() {
         String podId = PodFederationOperationController.getInstance()
               .getPodId();
         TrackerObject tObject = podOpTracker.getTrackerObject(podId, true);

         if (tObject != null) {
            return tObject.getString(TO_PARAM_OP_NAME);
         }

         return null;
      }

      /**
       * Returns true only when a new tracker object was created and added. An existing object
       * throws a fault instead. Any failure during creation or add is logged at debug level and
       * yields false, which run turns into a lock-failed result and eject turns into a server
       * fault.
       */
      private synchronized boolean obtainTrackerLock(PodFederationOperationType opType)
            throws ConcurrentFederationOpFault {
         String podId = PodFederationOperationController.getInstance()
               .getPodId();
         TrackerObject tObject = podOpTracker.getTrackerObject(podId, true);
         boolean createTrackerSuccess = false;

         // Throw an exception if POD is busy with some operation.
         // The exception contains the id of the in progress task if the operation is being orchestrated
         // by the concurrent operations failed.
         if (tObject != null) {
            throw concurrentFaultFromTracker(tObject);
         }

         try {
            // Add the corresponding tracker object for this POD.
            // This should only ever fail due to a concurrent attempt to perform an operation against
            // the same POD (different tenants within this CS), or contend with an operation coming from a
            // remote view node.
            tObject = new TrackerObject(podId);
            // Node name and operation name are pushed onto the object before it is added, so
            // anyone who later finds it can see who holds the lock and for which operation.
            TrackerObject.Updater updater = tObject.getUpdater(true);

            updater.setString(TO_PARAM_NODE_NAME, ConnectionServerIdX.getLocalInternalId());
            updater.setString(TO_PARAM_OP_NAME, opType.viewApiName);
            tObject.pushUpdates(updater);

            podOpTracker.addTrackerObject(tObject, true);

            if (log.isDebugEnabled()) {
               log.debug("Added tracker object for podId " + podId);
            }
            createTrackerSuccess = true;
         } catch (UpdateException ue) {
            log.debug("Failed to push initial update to tracker object", ue);
         } catch (AddException ae) {
            log.debug("Failed to add tracker object", ae);
         } catch (Exception e) {
            log.debug("Failed to create tracker object", e);
         }

         return createTrackerSuccess;
      }

      /**
       * Called by run right after the lock is obtained, so a concurrent caller's fault can name
       * the task. A missing object throws, which run turns into an unexpected-error result. A
       * failed update is only logged and the operation continues without a task id.
       */
      private void updateTrackerWithTaskId(String taskId) throws Exception {
         String podId = PodFederationOperationController.getInstance()
               .getPodId();
         TrackerObject tObject = podOpTracker.getTrackerObject(podId);

         if (tObject == null) {
            throw new Exception(
                  "Tracker object: " + podId + " not found in tracker: " + POD_FEDERATION_TRACKER_NAME);
         }

         try {
            TrackerObject.Updater updater = tObject.getUpdater(true);

            updater.setString(TO_PARAM_TASK_ID, taskId);
            tObject.pushUpdates(updater);

            if (log.isDebugEnabled()) {
               log.debug("Update tracker object:" + podId + " with task Id = " + taskId);
            }
         } catch (UpdateException ue) {
            log.error("Failed to push update to tracker object: " + podId + " to tracker instance: "
                  + POD_FEDERATION_TRACKER_NAME, ue);
         }
      }

      /**
       * Removes the local pod's tracker object. Called from run's finally only when the lock was
       * obtained, from eject, and from recover. A missing object is logged as an error, but
       * removal is still attempted.
       */
      private synchronized void releaseTrackerLock() {
         String podId = PodFederationOperationController.getInstance()
               .getPodId();
         TrackerObject tObject = podOpTracker.getTrackerObject(podId);

         if (tObject == null) {
            log.error("Tracker object: " + podId + " not found in tracker: " + POD_FEDERATION_TRACKER_NAME);
         }

         try {
            TrackerHelper.removeTrackerObject(podOpTracker, podId);

            if (log.isDebugEnabled()) {
               log.debug("Have deleted operation tracked for " + podId + " from the tracker instance: "
                     + POD_FEDERATION_TRACKER_NAME);
            }
         } catch (TaskValueNotSetException e) {
            log.error("Could not remove  pod operation information for pod" + podId + " from tracker instance: "
                  + POD_FEDERATION_TRACKER_NAME);
         }
      }

      /**
       * Handles a tracker object left by this node. Objects whose node name differs, compared
       * ignoring case, are left alone. If federation is fully initialized or fully uninitialized
       * and synced, the object is removed. Otherwise, including when the state check throws, the
       * object stays and its operation name becomes "error", which getActiveOperation then
       * reports.
       */
      private synchronized void onStartup() {
         String podId = PodFederationOperationController.getInstance()
               .getPodId();
         TrackerObject tObject = podOpTracker.getTrackerObject(podId);

         if (tObject == null) {
            return;
         }

         if (!StringUtils.equalsIgnoreCase(ConnectionServerIdX.getLocalInternalId(),
               tObject.getString(TO_PARAM_NODE_NAME))) {
            // The pod operation tracker object is set by a different broker. Exit and let that broker
            // do the clean up work if needed.
            return;
         }

         try {
            // If the initialize or uninitialize operation is complete, we clear the tracker lock.
            if (FederationUtil.isPodFederationInitializedAndSynced() ||
                  FederationUtil.isPodFederationUninitializedAndSynced()) {
               try {
                  podOpTracker.removeTrackerObject(podId);

                  log.debug("Cleared tracker lock for completed operation.");
               } catch (RemoveException e) {
                  log.error("Failed to remove tracker object.");
                  log.debug("Failed to remove tracker object.", e);
               }

               return;
            }
         } catch (Exception e) {
            log.error("Unexpected error occurred: " + e);
            log.debug("Unexpected error occurred", e);
         }

         // Mark the tracker in error state for the other broker to pick it up.
         try {
            TrackerObject.Updater updater = tObject.getUpdater(true);

            updater.setString(TO_PARAM_OP_NAME, PodFederationOperationType.ERROR.viewApiName);

            updater.pushUpdates();

            log.debug("Marked tracker lock in error state.");
         } catch (UpdateException e) {
            log.error("Failed to update tracker object.");
            log.debug("Failed to update tracker object.", e);
         }
      }
   }

   /**
    * Task listener attached by initialize and join. Only the instance held in the static
    * activeInstance field acts, and creating a new one replaces it, so callbacks from an older
    * task are ignored. On a terminal state it runs follow-up work if the task finished OK, removes
    * itself from the task and clears activeInstance.
    */
   private static class PodFederationPostInitializationHandler implements TaskListener {
      private static PodFederationPostInitializationHandler activeInstance;
      private final ViewAPIContext context;
      private final PodFederationOperationType operationType;

      private PodFederationPostInitializationHandler(ViewAPIContext context,
            PodFederationOperationType operationType) {
         this.context = context;
         this.operationType = operationType;
      }

      /**
       * Always creates a new handler and makes it the active one; an existing active instance is
       * only logged, not detached from its task.
       */
      public static PodFederationPostInitializationHandler getInstance(ViewAPIContext context,
            PodFederationOperationType operationtype) {
         PodFederationPostInitializationHandler instance = new PodFederationPostInitializationHandler(context,
               operationtype);
         if (null != activeInstance) {
            log.error("Old Pod federation operation  " + activeInstance.operationType +
                  " PostInitializationHandler is still active , ignore it");
         }
         activeInstance = instance;
         return instance;
      }

      @Override
      public void taskStateChanged(Task task, Task.State newState) {
         if (activeInstance != this) {
            log.debug(
                  "Ignoring the callback from the old Pod federation operation " + operationType);
            return;
         }

         // Only terminal states matter; intermediate transitions leave the handler active and
         // attached.
         if (Task.State.isTerminalState(newState)) {
            if (task != null) {
               try {
                  // The follow-up work runs only for FINISHED with result code OK; a failed or
                  // cancelled task skips straight to removing the listener.
                  if ((newState == Task.State.FINISHED)
                        && task.getResult().getResultCode() == com.solbevo.vdi.common.taskframework.Result.ResultCode.OK) {
                     // Add the missed default root properties to global AG assigned global roles.
                     RoleManager roleManager = new RoleManager(context);
                     // Each role that applies to global access groups gets the default root-folder
                     // permission; a failure for one role is logged and the loop continues with
                     // the next.
                     for (Role.RoleInfo info : roleManager.list(false)) {
                        if (info.data.appliesToGlobalAccessGroup) {
                           try {
                              roleManager.addDefaultPermissionOnRootGlobalFolder(info);
                           } catch (ADAMServerException e) {
                              log.error("Failed to create missing root global permission.",
                                    new Object[] { e.getMessage() });
                           }
                        }
                     }

                     // create global unauth user entries in global LDAP.
                     UnauthenticatedAccessUserManager uaUserManager = new UnauthenticatedAccessUserManager(context);
                     uaUserManager.createPodUnauthUserEntriesInGlobalLDAP();

                     // Certificate registration and the import of signing and encryption
                     // certificate ids come after the user entries; a key vault or
                     // shared-credential failure here is logged and does not stop listener
                     // removal.
                     LinkedModeCertificateManager
                           .registerLinkedModeCertificateManager(LinkedModeCertificateManager.getInstance());
                     SharedCredManager.getInstance().importCurrentSigningAndEncryptionCertIds();
                  }
               } catch (TaskException e) {
                  if (log.isDebugEnabled()) {
                     log.debug(
                           "Unable to get the result of Pod Federation task " + operationType +
                                 " PodFederationPostInitializationHandler",
                           e);
                  }
               } catch (KeyVaultException | SharedCredException e) {
                  log.error("Unable to persist Signing keys and current Encryption keys to global ldap", e);
               }

               // Remove the listener once the task is completed.
               try {
                  task.removeListener(this);
               } catch (TaskException e) {
                  if (log.isDebugEnabled()) {
                     log.debug(
                           "Unable to remove the task listener- " + operationType +
                                 " PodFederationPostInitializationHandler",
                           e);
                  }
               }
            }

            // Cleared even when the task is null, so the next getInstance call finds no active
            // handler.
            activeInstance = null;
         }
      }
   }

   /**
    * Stores the enum constant name under FEDERATION_OPERATION_TYPE, merges any extra parameters
    * over it, creates the task through the registered factory and submits it to run immediately.
    * Only INIT, JOIN, UNJOIN and UNINIT map to a task type; EJECT and ERROR reach the default
    * branch and raise an invalid request.
    */
   private Task createAndSubmitTask(PodFederationOperationType opType, Map<String, String> additionalInitParams)
         throws Exception {
      if (opType == null) {
         throw FaultUtil.createInvalidRequest("PodFederation Operation Type is missing", new Object[0]);
      }
      Map<String, String> initParams = new HashMap<String, String>();

      initParams.put(FEDERATION_OPERATION_TYPE, opType.toString());

      if (additionalInitParams != null) {
         // putAll runs after the operation type is set, so an extra entry under the same key would
         // replace it.
         initParams.putAll(additionalInitParams);
      }

      TaskSpecifier myTaskSpecifer = new TaskSpecifier(86400000L, 2400000L);
      Task task = TaskAccess.getTaskController().create(POD_FEDERATION_TASK_FACTORY_NAME, myTaskSpecifer,
            initParams);
      String taskType = null;

      switch (opType) {
      case INIT:
         taskType = "POD_FEDERATION_INITIALIZING";
         break;
      case JOIN:
         taskType = "POD_FEDERATION_JOINING";
         break;
      case UNJOIN:
         taskType = "POD_FEDERATION_UNJOINING";
         break;
      case UNINIT:
         taskType = "POD_FEDERATION_UNINITIALIZING";
         break;
      default:
         throw com.solbevo.vdi.vlsi.server.util.FaultUtil.createInvalidRequest(
               "Invalid PodFederation Operation Type ", new Object[] { opType.toString() });
      }

      // The public vars carry the pod federation category and the per-operation task type, for
      // example POD_FEDERATION_JOINING for JOIN.
      Map<String, String> taskPubVars = ViewAPITaskUtils.createViewAPIVars("POD_FEDERATION_CATEGORY",
            taskType, false);

      task.addPublicVars(taskPubVars);

      // Submitted before any listener exists; initialize and join attach the post-initialization
      // handler only after this returns.
      task.submit("Immediate");

      return task;
   }

   /**
    * Removes global data tied to the ejected pod: its global assignments, its entries in users'
    * assigned pods, its unauthenticated-user entries in global LDAP, and the pod admin role
    * assignments for that pod's internal guid only.
    */
   private void doEjectCleanup(ViewAPIContext ctx, PodId podId) throws ADAMServerException {
      GlobalAssignmentUtil.cleanUpGlobalAssignmentForPod(podId, ctx);
      GlobalAssignmentUtil.clearUserAssignedPods(ctx, podId);

      // delete the unauth users
      UnauthenticatedAccessUserManager uaUserManager = new UnauthenticatedAccessUserManager(ctx);
      uaUserManager.deletePodUnauthUserEntriesInGlobalLDAP(podId);

      // do the pod admin role assignment clean up
      String podGUID = new PodIdX(podId).getInternalId();
      doPodAdminRoleAssignmentCleanup(ctx, podGUID);
   }

   /**
    * Same steps as eject cleanup, except that role-assignment cleanup passes a null guid, which
    * selects the local pod's assignments on each global folder instead of those of a named pod.
    */
   private void doUnjoinCleanup(ViewAPIContext ctx, PodId podId) throws ADAMServerException {
      GlobalAssignmentUtil.cleanUpGlobalAssignmentForPod(podId, ctx);
      GlobalAssignmentUtil.clearUserAssignedPods(ctx, podId);

      // delete the unauth users
      UnauthenticatedAccessUserManager uaUserManager = new UnauthenticatedAccessUserManager(ctx);
      uaUserManager.deletePodUnauthUserEntriesInGlobalLDAP(podId);

      // do the pod admin role assignment clean up
      doPodAdminRoleAssignmentCleanup(ctx, null);
   }

   /**
    * For every global access group, looks up the assignments on its folder (the local pod's when
    * podGUID is null, otherwise that pod's), collects their cn values and removes them in one call
    * per folder; folders with no matches are skipped.
    */
   private void doPodAdminRoleAssignmentCleanup(ViewAPIContext ctx, String podGUID) throws ADAMServerException {
      // do the pod admin role assignment clean up
      GlobalAccessGroupManager globalAGManager = new GlobalAccessGroupManager(ctx);
      GlobalAccessGroup.GlobalAccessGroupInfo[] infos = globalAGManager.list();
      AdamPodAdminRoleAssignmentManager podAdminRoleAssignmentMan = AdamPodAdminRoleAssignmentManager.getInstance();

      for (GlobalAccessGroup.GlobalAccessGroupInfo info : infos) {
         String globalFolderId = new GlobalAccessGroupIdX(info.id).getAdamFolderId();
         List<AdamPodAdminRoleAssignment> assignments = new ArrayList<>();
         if (podGUID == null) {
            assignments = podAdminRoleAssignmentMan.getLocalPodAssignmentsOnFolder(ctx.getVDIContext(), globalFolderId);
         } else {
            assignments = podAdminRoleAssignmentMan.getPodAssignmentsOnFolder(ctx.getVDIContext(), globalFolderId, podGUID);
         }

         if (!assignments.isEmpty()) {
            List<String> ids = assignments.stream().map(assignment -> assignment.getCn())
                  .collect(Collectors.toList());
            podAdminRoleAssignmentMan.removePodAdminRoleAssignments(ctx.getVDIContext(), ids, globalFolderId);
         }
      }
   }

   /**
    * Reads the task's persisted record by id from the task store and copies its attributes into a
    * new TaskInfo whose id is wrapped in TaskIdX; the record is looked up right after create and
    * submit.
    */
   private com.solbevo.vdi.vlsi.binding.vdi.task.Task.TaskInfo toTaskInfo(DALContext ctx, Task task)
         throws Exception {
      DALObjectStore taskStore = TaskEntityDefinition.TASK_DEFINITION.getObjectStore(ctx);
      DALObjectStore.DALPartialObject taskPo = taskStore.get(task.getId());
      com.solbevo.vdi.vlsi.binding.vdi.task.Task.TaskInfo taskInfo = new com.solbevo.vdi.vlsi.binding.vdi.task.Task.TaskInfo();

      taskInfo.setId(new TaskIdX(task.getId()));

      taskInfoUtil.read(taskInfo, TaskEntityDefinition.TASK_DEFINITION, taskPo);

      return taskInfo;
   }

   /**
    * Returns a fresh handler for every task regardless of the factory and task names, so no
    * handler state is shared between tasks.
    */
   public static class PodFederationTaskFactory implements TaskImplFactory {
      public TaskImpl createTaskImpl(String factoryName, String taskName) throws TaskCreationException {
         return new PodFederationTaskHandler();
      }
   }

   /**
    * Runs one federation operation. It needs initialize and setTaskManager before run, since run
    * reads operationType and uses manager. run takes the tracker lock and calls doWork, which
    * starts a worker thread for the admin operation and polls in handleProgress. The worker thread
    * and the polling thread share result and wsAdminWorkDone: the worker writes the result, then
    * sets the flag in its finally block.
    */
   public static class PodFederationTaskHandler implements PersistentTaskImpl {
      private TaskManager manager;
      private PodFederationOperationType operationType;
      private boolean wsAdminWorkDone;
      private boolean recoverCalled;
      private boolean cancelCalled;
      // NULL until wsAdmin thread has updated and returns
      private Result result;
      private String joinRemoteServerAddr;
      private String joinUserName;
      private String joinEncPassword;
      /**
       * Set in initialize, not in run; the thirty-minute limit in handleProgress counts from this
       * moment.
       */
      private long startTime;

      public PodFederationTaskHandler() {
         wsAdminWorkDone = false;
         recoverCalled = false;
         cancelCalled = false;
         result = null;
         joinRemoteServerAddr = null;
         joinUserName = null;
         joinEncPassword = null;
      }

      /**
       * Validates the parameters and caches them in fields. The operation type must be a non-blank
       * enum constant name such as "UNJOIN". JOIN also requires a non-blank remote address, while
       * user name and password may be absent.
       */
      @Override
      public Map<String, String> initialize(Map<String, String> initialParams) throws TaskCreationException {
         startTime = System.currentTimeMillis();

         if (log.isDebugEnabled()) {
            log.debug("The initialize() method has been invoked");
         }

         if (initialParams == null) {
            throw new TaskCreationException("Invalid initial parameters for PodFederation task: null");
         }

         String opType = initialParams.get(PodFederationOperationController.FEDERATION_OPERATION_TYPE);

         if (StringUtils.isBlank(opType)) {
            throw new TaskCreationException(
                  "Invalid initial parameters for PodFederation task: PodFederationOperationType is missing.");
         }

         operationType = PodFederationOperationType.valueOf(opType);
         if (operationType == null) {
            throw new TaskCreationException("Invalid initial parameters for PodFederation task: "
                  + "PodFederationOperationType " + opType + " is invalid.");
         }

         if (operationType == PodFederationOperationType.JOIN) {
            joinRemoteServerAddr = initialParams.get(PodFederationOperationController.JOIN_REMOTE_SERVER_ADDR);
            if (StringUtils.isBlank(joinRemoteServerAddr)) {
               throw new TaskCreationException("Invalid initial parameters for PodFederation Join task: "
                     + JOIN_REMOTE_SERVER_ADDR + " is required.");
            }

            // The password is kept only in this field so the join worker thread can use it; doJoin
            // nulls it after a successful join.
            joinUserName = initialParams.get(JOIN_USER_NAME);
            joinEncPassword = initialParams.get(JOIN_PASSWORD);

            // remove the password from initialParameters so that TaskController doesn't persist it.
            initialParams.remove(JOIN_PASSWORD);
         }

         return initialParams;
      }

      /**
       * Releases the local pod's tracker lock and sets recoverCalled, so a later run returns at
       * once without doing work, setting a result or sending an event.
       */
      @Override
      public void recover() throws TaskNotRecoveredException {
         log.warn("The recover() method has been invoked");

         getInstance().getTrackerHelper().releaseTrackerLock();

         recoverCalled = true;
      }

      @Override
      public void setTaskManager(TaskManager manager) {
         if (log.isDebugEnabled()) {
            log.debug("The setTaskManager() method has been invoked");
         }

         this.manager = manager;
      }

      /**
       * Overall order: take the lock, record the task id, do the work, release the lock in
       * finally, hand the result to the manager, and send an event in every case that gets past
       * the early returns.
       */
      @Override
      public void run() {
         if (log.isDebugEnabled()) {
            log.debug("The run() method has been invoked");
         }

         if (recoverCalled) {
            log.warn("Task was recovered, exiting run.");
            return;
         }

         if (cancelCalled) {
            log.info("Task was cancelled, exiting run.");
            return;
         }

         boolean lockObtained = false;
         String concurrentOperation = null;

         try {
            lockObtained = getInstance().getTrackerHelper()
                  .obtainTrackerLock(operationType);

            // False means creating or adding the object failed; an existing holder would have
            // thrown instead. This case is reported as a lock failure.
            if (!lockObtained) {
               result = ViewAPITaskUtils.createResult(
                     com.solbevo.vdi.common.taskframework.Result.ResultCode.ERROR,
                     MessageId.POD_FEDERATION_LOCK_FAILED);
            } else {
               // Hold the operation id in the tracker object so that we can potentially find out the Task Id from
               // another node.
               getInstance().getTrackerHelper().updateTrackerWithTaskId(manager.getId());

               doWork();
            }
         } catch (ConcurrentFederationOpFault cfe) {
            // Another operation holds the lock, so this task never obtained it and finally
            // releases nothing. The holder's operation name is kept so the event reports a
            // concurrent operation.
            concurrentOperation = cfe.operation;
            result = ViewAPITaskUtils.createResult(
                  com.solbevo.vdi.common.taskframework.Result.ResultCode.ERROR, cfe.getVlsiMessage());
         } catch (Exception e) {
            if (log.isDebugEnabled()) {
               log.debug("Task failed with unexpected error: ", e);
            }
            result = ViewAPITaskUtils.createResult(
                  com.solbevo.vdi.common.taskframework.Result.ResultCode.ERROR,
                  MessageId.UNEXPECTED_ERROR);
         } finally {
            // Released only if this task created the object, so a concurrent holder's lock
            // survives a failed attempt.
            if (lockObtained) {
               getInstance().getTrackerHelper().releaseTrackerLock();
            }
         }

         try {
            manager.setResult(result);
         } catch (TaskNotFoundException tnfe) {
            log.error("Exception setting task result: " + tnfe.getMessage());
         } catch (TaskValueNotSetException tvnse) {
            log.error("Exception setting task result: " + tvnse.getMessage());
         } finally {
            // Create the corresponding event.
            EventLogger eventLogger = new EventLogger();
            EventType eventType;

            // A concurrent-operation event takes priority. Otherwise JOIN gets its own success or
            // failure pair and the other operations share a generic pair, chosen by whether the
            // result is OK. Example: an UNINIT that timed out in handleProgress yields
            // VLSI_POD_FEDERATION_OP_FAILURE.
            if (concurrentOperation != null) {
               eventType = EventType.VLSI_POD_FEDERATION_CONCURRENT_OP;
            } else if (operationType == PodFederationOperationType.JOIN) {
               // create VLSI_POD_FEDERATION_JOIN_SUCCESS and VLSI_POD_FEDERATION_JOIN_FAILURE events
               eventType = (result.getResultCode() == com.solbevo.vdi.common.taskframework.Result.ResultCode.OK)
                     ? EventType.VLSI_POD_FEDERATION_JOIN_SUCCESS
                     : EventType.VLSI_POD_FEDERATION_JOIN_FAILURE;
            } else {
               // VLSI_POD_FEDERATION_OP_SUCCESS and VLSI_POD_FEDERATION_OP_FAILURE events
               eventType = (result.getResultCode() == com.solbevo.vdi.common.taskframework.Result.ResultCode.OK)
                     ? EventType.VLSI_POD_FEDERATION_OP_SUCCESS
                     : EventType.VLSI_POD_FEDERATION_OP_FAILURE;
            }

            Event event = eventLogger.create(eventType);

            // Join events name the remote endpoint; the other operations name the service and the
            // operation's viewApiName, for example "uninitialize".
            if (operationType == PodFederationOperationType.JOIN) {
               event.put(EventAttribute.PROP_REMOTE_POD_ENDPOINT_NAME, joinRemoteServerAddr);
            } else {
               event.put(EventAttribute.PROP_VIEW_API_SERVICE_NAME, "PodFederation");
               event.put(EventAttribute.PROP_VIEW_API_METHOD, operationType.viewApiName);
            }

            if (concurrentOperation != null) {
               event.put(EventAttribute.PROP_POD_FEDERATION_CONCURRENT_OP, concurrentOperation);
            }

            eventLogger.send(event);
         }
      }

      /**
       * The do methods only start worker threads and return, so handleProgress is what waits for
       * completion. After that, the target state decides the side work. INIT and JOIN target
       * ENABLED and start publishing CPA key pairs to global LDAP once federation is initialized
       * and synced. UNJOIN and UNINIT target DISABLED and stop the publishing and key rotation
       * threads once federation is uninitialized and synced.
       */
      private void doWork() throws Exception {
         switch (operationType) {
         case INIT:
            doInit();
            break;
         case JOIN:
            doJoin();
            break;
         case UNJOIN:
            doUnjoin();
            break;
         case UNINIT:
            doUninit();
            break;
         default:
            throw FaultUtil.createInvalidRequest("Invalid PodFederation Operation Type ",
                  new Object[] { operationType.toString() });
         }

         handleProgress();

         String targetState = (operationType != PodFederationOperationType.INIT &&
               operationType != PodFederationOperationType.JOIN) ? "DISABLED" : "ENABLED";

         if ("ENABLED".equals(targetState) &&
               FederationUtil.isPodFederationInitializedAndSynced()) {
            CPAKeyPairUtils.publishToGlobalLdap(false);
         } else if ("DISABLED".equals(targetState) &&
               FederationUtil.isPodFederationUninitializedAndSynced()) {
            CPAKeyPairUtils.stopPublishToGlobalLdapThread();
            CPAKeyPairRotationManager.getInstance().stopCPAKeyPairRotationThread();
         }

         // result can still be null if handleProgress stopped on cancel before the worker thread
         // wrote it; the task then reports an unexpected error.
         if (result == null) {
            log.error("Result object was supposed to be created by the child thread but is still null.");
            result = ViewAPITaskUtils.createResult(
                  com.solbevo.vdi.common.taskframework.Result.ResultCode.ERROR,
                  MessageId.UNEXPECTED_ERROR);
         }
      }

      /**
       * Only sets a flag: run checks it before starting, and handleProgress stops polling at its
       * next loop check; an admin operation already running in its worker thread keeps going.
       */
      @Override
      public void cancel() {
         if (log.isDebugEnabled()) {
            log.debug("The cancel() method has been invoked.");
         }

         cancelCalled = true;
      }

      @Override
      public int getTaskLoad() {
         if (log.isDebugEnabled()) {
            log.debug("The getTaskLoad() method has been invoked");
         }

         return 0;
      }

      @Override
      public void requestFinish() {
         if (log.isDebugEnabled()) {
            log.debug("The requestFinish() method has been invoked.  Ignored.");
         }
      }

      /**
       * Asks the local broker how far the operation toward targetState has progressed and
       * publishes the larger of that and oldPct, so reported progress never goes down. Example:
       * with oldPct 40 and a broker value of 25, it publishes 40. A null targetState reads 0, so
       * passing 100 publishes 100. If fetching the broker value fails, nothing is published and
       * oldPct is returned.
       */
      private int setPercentage(Progress progress, int oldPct, String targetState) {
         int newPct = oldPct;

         try {
            int curPct = 0;

            if (targetState != null) {
               curPct = FederationUtil.getLmvOpPctCompletedForLocalBroker(targetState);
            }

            newPct = curPct > oldPct ? curPct : oldPct;

            progress.setPercentageComplete(newPct);

            manager.setProgress(progress);
         } catch (Exception e) {
            if (log.isDebugEnabled()) {
               log.debug("Failed to set percentage complete for Linked Mode View operation: "
                     + operationType.toString(), e);
            }
         }

         return newPct;
      }

      /**
       * Polls every five seconds until an exit applies. Once the worker is done, a failed or
       * missing result exits at once. An OK result past the deadline becomes a synchronization
       * timeout, and an OK result with the target state synced exits normally. Passing the
       * deadline while the worker is still busy, or while the checks throw, becomes an operation
       * timeout. Cancel stops the loop at the next check, and progress is set to 100 on every
       * exit.
       */
      private void handleProgress() {
         boolean hasManagedTimeoutOccurred = false;
         String targetState = (operationType != PodFederationOperationType.INIT &&
               operationType != PodFederationOperationType.JOIN) ? "DISABLED" : "ENABLED";
         int oldPct = 0;
         Progress progress = new Progress();

         while (!cancelCalled) {
            // 1800000 ms equals POD_FEDERATION_TASK_TIMEOUT_MS, thirty minutes, measured from
            // startTime in initialize, so time spent before run also counts.
            hasManagedTimeoutOccurred = (System.currentTimeMillis() > (startTime + 1800000L));

            try {
               if (wsAdminWorkDone) {
                  // The operation itself failed, no need to wait for synchronization.
                  if (result == null ||
                        result.getResultCode() != com.solbevo.vdi.common.taskframework.Result.ResultCode.OK) {
                     break;
                  }

                  if (hasManagedTimeoutOccurred) {
                     result = ViewAPITaskUtils.createResult(
                           com.solbevo.vdi.common.taskframework.Result.ResultCode.ERROR,
                           MessageId.POD_SYNCHRONIZATION_TIMEOUT);
                     break;
                  }

                  if (("ENABLED".equals(targetState) &&
                        FederationUtil.isPodFederationInitializedAndSynced()) ||
                        ("DISABLED".equals(targetState) &&
                              FederationUtil.isPodFederationUninitializedAndSynced())) {
                     break;
                  }
               }
            } catch (Exception e) {
               if (log.isDebugEnabled()) {
                  log.debug("Failed to verify synchronization completion for Linked Mode View operation: "
                        + operationType.toString(), e);
               }
            }

            // Reached only when no inner branch exited, so a timeout while the worker is still
            // running is reported as an operation timeout rather than a synchronization timeout.
            if (hasManagedTimeoutOccurred) {
               result = ViewAPITaskUtils.createResult(
                     com.solbevo.vdi.common.taskframework.Result.ResultCode.ERROR,
                     MessageId.POD_OPERATION_TIMEOUT);
               break;
            }

            try {
               // An interrupt only shortens this wait; the loop keeps running until one of its
               // exit conditions holds.
               Thread.sleep(5 * 1000L);
            } catch (InterruptedException ie) {
               if (log.isDebugEnabled()) {
                  log.debug("Interrupted sleep", ie);
               }
            }

            oldPct = setPercentage(progress, oldPct, targetState);
         }

         setPercentage(progress, 100, null);
      }

      /**
       * Runs initialize on a new thread and returns at once. Success sets an OK result before
       * writing the default display name, so a failed name write leaves the result OK. An
       * AdminException sets an error result carrying the exception text. wsAdminWorkDone is set in
       * finally on both paths, and that flag is what handleProgress waits for.
       */
      private void doInit() {
         new Thread() {
            @Override
            public void run() {
               ProfilingLog.Message initProfilingMssg = ProfilingLog.beginMessage(
                     ProfileUtil.getOperationName(serviceName, operationType.viewApiName),
                     ProfileUtil.getObjectType(serviceName, ProfileUtil.ObjectSubType.ID), "unknown");
               try {
                  com.solbevo.vdi.common.admin.AdminUtils.LinkedModeViewOperation.initialize();

                  result = ViewAPITaskUtils.createResult(
                        com.solbevo.vdi.common.taskframework.Result.ResultCode.OK,
                        MessageId.POD_FEDERATION_INIT_SUCCESS);

                  // Initialize the pod federation display name to a default value until such value is
                  // established via synchronization for the case where the first LMV node is
                  // the local node.
                  try (com.solbevo.vdi.dal.DefaultDALContext ctx = com.solbevo.vdi.dal.DefaultDALContext
                        .get()) {
                     // The profiling entry starts with the object name "unknown" and is renamed to
                     // the federation id once initialize has produced one.
                     String federationId = FederationUtil.getPodFederationId();
                     initProfilingMssg.setObjectName(federationId);
                     DALObjectStore store = FederationUtil.GLOBAL_COMMON_CONFIG_ENTITY_DEF.getObjectStore(ctx);
                     DALObjectStore.DALPartialObject po = store.get(federationId);

                     po.set(FederationUtil.ATTR_DEF_DISPLAY_NAME, POD_FEDERATION_DEFAULT_NAME);

                     po.write();
                  } catch (Exception e) {
                     if (log.isDebugEnabled()) {
                        log.debug("Failed to set the default PodFederation display name", e);
                     }
                  }
               } catch (AdminException e) {
                  log.error("Failed to initialize PodFederation.  Message: " + e.getMessage());
                  if (log.isDebugEnabled()) {
                     log.debug("Failed to initialize PodFederation", e);
                  }

                  Message message = new Message(MessageId.POD_FEDERATION_INIT_FAILURE);

                  message.put(MessageAttribute.ERROR_TEXT, e.getMessage());
                  result = ViewAPITaskUtils.createResult(
                        com.solbevo.vdi.common.taskframework.Result.ResultCode.ERROR, message);
               } finally {
                  wsAdminWorkDone = true;
                  initProfilingMssg.finishAndLog(profileLog);
               }
            }
         }.start();
      }

      /**
       * Same pattern as doInit without the display-name step. The result is set before the finally
       * block marks the work done, so handleProgress sees the flag only after one of these two
       * paths has written a result.
       */
      private void doUninit() {
         new Thread() {
            @Override
            public void run() {
               ProfilingLog.Message uninitProfilingMssg = ProfilingLog.beginMessage(
                     ProfileUtil.getOperationName(serviceName, operationType.viewApiName),
                     ProfileUtil.getObjectType(serviceName, ProfileUtil.ObjectSubType.ID), "unknown");
               try {
                  com.solbevo.vdi.common.admin.AdminUtils.LinkedModeViewOperation.uninitialize();

                  result = ViewAPITaskUtils.createResult(
                        com.solbevo.vdi.common.taskframework.Result.ResultCode.OK,
                        MessageId.POD_FEDERATION_UNINIT_SUCCESS);
               } catch (AdminException e) {
                  log.error("Failed to uninitialize PodFederation.  Message: " + e.getMessage());
                  if (log.isDebugEnabled()) {
                     log.debug("Failed to uninitialize PodFederation", e);
                  }

                  Message message = new Message(MessageId.POD_FEDERATION_UNINIT_FAILURE);

                  message.put(MessageAttribute.ERROR_TEXT, e.getMessage());
                  result = ViewAPITaskUtils.createResult(
                        com.solbevo.vdi.common.taskframework.Result.ResultCode.ERROR, message);
               } finally {
                  wsAdminWorkDone = true;
                  uninitProfilingMssg.finishAndLog(profileLog);
               }
            }
         }.start();
      }

      /**
       * Joins the federation at the remote address with the cached credentials on a new thread.
       * The password field is cleared only after a successful join. On failure, the error message
       * carries the remote address as well as the exception text.
       */
      private void doJoin() {
         new Thread() {
            @Override
            public void run() {
               ProfilingLog.Message joinProfilingMssg = ProfilingLog.beginMessage(
                     ProfileUtil.getOperationName(serviceName, operationType.viewApiName),
                     ProfileUtil.getObjectType(serviceName, ProfileUtil.ObjectSubType.ID), "unknown");
               try {
                  com.solbevo.vdi.common.admin.AdminUtils.LinkedModeViewOperation.join(joinRemoteServerAddr, joinUserName,
                        joinEncPassword);
                  joinEncPassword = null;

                  result = ViewAPITaskUtils.createResult(
                        com.solbevo.vdi.common.taskframework.Result.ResultCode.OK,
                        MessageId.POD_FEDERATION_JOIN_SUCCESS);

                  // We have now the joined DOMAIN name. Log it.
                  joinProfilingMssg.setObjectName(FederationUtil.getPodFederationId());
               } catch (AdminException e) {
                  log.error(
                        "Failed to join Pod Federation against remote server: " + joinRemoteServerAddr + "  Message: "
                              + e.getMessage());
                  if (log.isDebugEnabled()) {
                     log.debug("Failed to join Pod Federation against remote server: " + joinRemoteServerAddr, e);
                  }

                  Message message = new Message(MessageId.POD_FEDERATION_JOIN_FAILURE);

                  message.put(MessageAttribute.REMOTE_SERVER_ADDRESS, joinRemoteServerAddr);
                  message.put(MessageAttribute.ERROR_TEXT, e.getMessage());
                  result = ViewAPITaskUtils.createResult(
                        com.solbevo.vdi.common.taskframework.Result.ResultCode.ERROR, message);
               } finally {
                  wsAdminWorkDone = true;
                  joinProfilingMssg.finishAndLog(profileLog);
               }
            }
         }.start();
      }

      private void doUnjoin() {
         new Thread() {
            @Override
            public void run() {
               // Unlike the other operations, the profiling entry is named with the federation id
               // from the start, read before the unjoin runs.
               ProfilingLog.Message unjoinProfilingMssg = ProfilingLog.beginMessage(
                     ProfileUtil.getOperationName(serviceName, operationType.viewApiName),
                     ProfileUtil.getObjectType(serviceName, ProfileUtil.ObjectSubType.ID),
                     FederationUtil.getPodFederationId());
               try {
                  com.solbevo.vdi.common.admin.AdminUtils.LinkedModeViewOperation.unjoin();

                  result = ViewAPITaskUtils.createResult(
                        com.solbevo.vdi.common.taskframework.Result.ResultCode.OK,
                        MessageId.POD_FEDERATION_UNJOIN_SUCCESS);
               } catch (AdminException e) {
                  log.error("Failed to unjoin PodFederation.  Message: " + e.getMessage());
                  if (log.isDebugEnabled()) {
                     log.debug("Failed to unjoin PodFederation.", e);
                  }

                  Message message = new Message(MessageId.POD_FEDERATION_UNJOIN_FAILURE);

                  message.put(MessageAttribute.ERROR_TEXT, e.getMessage());
                  result = ViewAPITaskUtils.createResult(
                        com.solbevo.vdi.common.taskframework.Result.ResultCode.ERROR, message);
               } finally {
                  wsAdminWorkDone = true;
                  unjoinProfilingMssg.finishAndLog(profileLog);
               }
            }
         }.start();
      }
   }

   /**
    * Before its first read, runs the one-time onStartup cleanup; a failure there is logged at
    * debug level and not retried. Returns the tracked operation name, such as "join" or "error",
    * or null when nothing is tracked.
    */
   public String getActivePodFederationOperation() {
      PodFederationTrackerHelper trackerHelper = getTrackerHelper();

      if (!onStartupCalled) {
         try {
            // Piggy-back onStartup cleanup handling.
            getTrackerHelper().onStartup();
         } catch (Exception e) {
            log.debug("Failure during onStartup", e);
         }

         onStartupCalled = true;
      }

      return trackerHelper.getActiveOperation();
   }

   /**
    * Submits an INIT task, reads its TaskInfo, then attaches a new post-initialization handler,
    * which replaces any earlier active one. The caller gets the task info at once; progress and
    * the result come through the task.
    */
   public com.solbevo.vdi.vlsi.binding.vdi.task.Task.TaskInfo initialize(ViewAPIContext ctx) throws Exception {
      if (ctx == null) {
         throw new IllegalArgumentException("ViewAPIContext is required.");
      }

      Task task = createAndSubmitTask(PodFederationOperationType.INIT, null);
      com.solbevo.vdi.vlsi.binding.vdi.task.Task.TaskInfo taskInfo = toTaskInfo(ctx.getDALContext(), task);

      task.addListener(PodFederationPostInitializationHandler
            .getInstance(ctx, PodFederationOperationType.INIT));

      return taskInfo;
   }

   /**
    * Requires a context and a non-blank remote server. User name and password may be null and
    * travel in the task's init parameters, where the handler removes the password before returning
    * them. The post-initialization handler is attached as in initialize.
    */
   public com.solbevo.vdi.vlsi.binding.vdi.task.Task.TaskInfo join(ViewAPIContext ctx,
         String remoteServer,
         String userName,
         String encPassword)
         throws Exception {
      if (ctx == null) {
         throw new IllegalArgumentException("ViewAPIContext is required.");
      }

      if (StringUtils.isBlank(remoteServer)) {
         throw new IllegalArgumentException("remoteServer is required.");
      }

      Map<String, String> remoteServerParam = new HashMap<String, String>();

      remoteServerParam.put(JOIN_REMOTE_SERVER_ADDR, remoteServer);
      remoteServerParam.put(JOIN_USER_NAME, userName);
      remoteServerParam.put(JOIN_PASSWORD, encPassword);

      Task task = createAndSubmitTask(PodFederationOperationType.JOIN, remoteServerParam);
      com.solbevo.vdi.vlsi.binding.vdi.task.Task.TaskInfo taskInfo = toTaskInfo(ctx.getDALContext(), task);

      task.addListener(PodFederationPostInitializationHandler
            .getInstance(ctx, PodFederationOperationType.JOIN));

      return taskInfo;
   }

   public com.solbevo.vdi.vlsi.binding.vdi.task.Task.TaskInfo unjoin(ViewAPIContext ctx) throws Exception {
      if (ctx == null) {
         throw new IllegalArgumentException("ViewAPIContext is required.");
      }

      // Global cleanup for the local pod runs in the caller's thread before the UNJOIN task is
      // created; an ADAMServerException here means no task is created.
      doUnjoinCleanup(ctx, new PodIdX(FederationUtil.getLMVLocalPodGuid()));

      Task task = createAndSubmitTask(PodFederationOperationType.UNJOIN, null);
      com.solbevo.vdi.vlsi.binding.vdi.task.Task.TaskInfo taskInfo = toTaskInfo(ctx.getDALContext(), task);

      return taskInfo;

   }

   /**
    * Submits an UNINIT task and returns its info; no listener is attached and no cleanup runs
    * beforehand.
    */
   public com.solbevo.vdi.vlsi.binding.vdi.task.Task.TaskInfo uninitialize(ViewAPIContext ctx) throws Exception {
      if (ctx == null) {
         throw new IllegalArgumentException("ViewAPIContext is required.");
      }

      Task task = createAndSubmitTask(PodFederationOperationType.UNINIT, null);
      com.solbevo.vdi.vlsi.binding.vdi.task.Task.TaskInfo taskInfo = toTaskInfo(ctx.getDALContext(), task);

      return taskInfo;
   }

   /**
    * Runs in the caller's thread under the same tracker lock as the tasks, taken with the INIT
    * operation type, so other callers see "initialize" as the active operation while it runs. A
    * lock held elsewhere becomes an invalid request with the concurrent-operation text, and a
    * failed lock creation becomes a server fault. Cleanup of the pod's global data comes before
    * the eject itself, and finally releases the lock if it was taken.
    */
   public void eject(ViewAPIContext ctx, PodId podId, String podName) throws Exception {
      if (ctx == null) {
         throw new IllegalArgumentException("ViewAPIContext is required.");
      }

      boolean lockObtained = false;

      try {
         lockObtained = getInstance().getTrackerHelper()
               .obtainTrackerLock(PodFederationOperationType.INIT);

         if (!lockObtained) {
            throw FaultUtil.createViewServerFault("Failed to perform PodFederation eject operation.",
                  new Object[0]);
         }

         doEjectCleanup(ctx, podId);
         AdminUtils.LinkedModeViewOperation.eject(podName);

      } catch (ConcurrentFederationOpFault e) {
         throw FaultUtil.createInvalidRequest(e.toString(), new Object[0]);
      } finally {
         if (lockObtained) {
            getInstance().getTrackerHelper().releaseTrackerLock();
         }
      }
   }
}
