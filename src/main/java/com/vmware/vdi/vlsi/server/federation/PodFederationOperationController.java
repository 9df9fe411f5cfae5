/*
 * Runs the pod federation operations (initialize, join, unjoin, uninitialize) as framework tasks,
 * and runs eject directly in the caller's thread. A tracker object keyed by the local pod id acts
 * as a lock: it records the node id, the operation name and, once known, the task id, and an
 * operation that finds it already present is refused with a concurrency fault. Public methods call
 * createAndSubmitTask, which names the factory registered in the static block, and the framework
 * then drives a PodFederationTaskHandler. The handler's run takes the lock, starts a worker thread
 * and polls until the work and synchronization finish, then releases the lock, stores the result
 * and sends an event. For initialize and join, a listener runs follow-up setup once the task
 * finishes with an OK result.
 */
package com.vmware.vdi.vlsi.server.federation;

import com.vmware.vdi.adamwrapper.adam.AdamPodAdminRoleAssignmentManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.objects.AdamPodAdminRoleAssignment;
import com.vmware.vdi.common.admin.AdminException;
import com.vmware.vdi.common.admin.AdminUtils;
import com.vmware.vdi.common.taskframework.PersistentTaskImpl;
import com.vmware.vdi.common.taskframework.Progress;
import com.vmware.vdi.common.taskframework.Result;
import com.vmware.vdi.common.taskframework.Result.ResultCode;
import com.vmware.vdi.common.taskframework.Task;
import com.vmware.vdi.common.taskframework.Task.State;
import com.vmware.vdi.common.taskframework.TaskCreationException;
import com.vmware.vdi.common.taskframework.TaskException;
import com.vmware.vdi.common.taskframework.TaskImpl;
import com.vmware.vdi.common.taskframework.TaskImplException;
import com.vmware.vdi.common.taskframework.TaskImplFactory;
import com.vmware.vdi.common.taskframework.TaskListener;
import com.vmware.vdi.common.taskframework.TaskManager;
import com.vmware.vdi.common.taskframework.TaskNotFoundException;
import com.vmware.vdi.common.taskframework.TaskNotRecoveredException;
import com.vmware.vdi.common.taskframework.TaskSpecifier;
import com.vmware.vdi.common.taskframework.TaskValueNotSetException;
import com.vmware.vdi.common.taskframework.ViewAPITaskUtils;
import com.vmware.vdi.common.taskmanager.TaskAccess;
import com.vmware.vdi.common.taskmanager.TrackerHelper;
import com.vmware.vdi.commonutils.ProfilingLog;
import com.vmware.vdi.crypto.SecurityManagerUtil;
import com.vmware.vdi.dal.DALContext;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.dal.DefaultDALContext;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.client.EventLogger;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.linkedmode.CPAKeyPairRotationManager;
import com.vmware.vdi.linkedmode.CPAKeyPairUtils;
import com.vmware.vdi.linkedmode.security.LinkedModeCertificateManager;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.orchestratorj.keyvault.KeyVaultException;
import com.vmware.vdi.sharedcredman.SharedCredException;
import com.vmware.vdi.sharedcredman.SharedCredManager;
import com.vmware.vdi.tracker.AddException;
import com.vmware.vdi.tracker.RemoveException;
import com.vmware.vdi.tracker.TrackerInstance;
import com.vmware.vdi.tracker.TrackerManager;
import com.vmware.vdi.tracker.TrackerObject;
import com.vmware.vdi.tracker.UpdateException;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vdi.vlsi.binding.vdi.task.Task.TaskInfo;
import com.vmware.vdi.vlsi.binding.vdi.users.GlobalAccessGroup;
import com.vmware.vdi.vlsi.binding.vdi.users.Role;
import com.vmware.vdi.vlsi.messages.Message;
import com.vmware.vdi.vlsi.messages.MessageAttribute;
import com.vmware.vdi.vlsi.messages.MessageId;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ConnectionServerIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalAccessGroupIdX;
import com.vmware.vdi.vlsi.server.entity.PodIdX;
import com.vmware.vdi.vlsi.server.entity.TaskIdX;
import com.vmware.vdi.vlsi.server.task.TaskEntityDefinition;
import com.vmware.vdi.vlsi.server.users.GlobalAccessGroupManager;
import com.vmware.vdi.vlsi.server.users.RoleManager;
import com.vmware.vdi.vlsi.server.users.UnauthenticatedAccessUserManager;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.ProfileUtil;
import com.vmware.vdi.vlsi.server.util.ProfileUtil.ServiceName;
import com.vmware.vdi.vlsi.server.vdi.task.TaskUtil;
import com.vmware.vdi.vlsi.server.vdi.task.TaskUtil.TaskInfoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Class to control Pod Fedeation operation.
 *
 */
public class PodFederationOperationController {

   /**
    * Display name written into the federation's global common config entry after a successful
    * initialize; if that write fails it is only logged at debug level and the OK result stands.
    */
   private static final String POD_FEDERATION_DEFAULT_NAME = "Horizon Cloud Pod Federation";

   /**
    * Init-param key whose value is the enum constant name from opType.toString(), such as "JOIN",
    * which the task handler turns back into the enum with valueOf.
    */
   public static final String FEDERATION_OPERATION_TYPE = "PodFederationOperationType";

   /**
    * Init-param keys for join. The password value arrives already encrypted, is decrypted only
    * inside the join worker thread, and is removed from the map the handler's initialize returns.
    */
   public static final String JOIN_REMOTE_SERVER_ADDR = "JoinRemoteServerAddr";
   public static final String JOIN_USER_NAME = "JoinUserName";
   public static final String JOIN_PASSWORD = "JoinPassword";

   //Pod federation Task timeout is 30 minutes
   public static final int POD_FEDERATION_TASK_TIMEOUT_MS = 30*60*1000;

   /**
    * Kinds of federation operation. viewApiName is the lowercase label stored in the tracker's
    * OP_NAME field and used in events and profiling names, while task params carry the constant
    * name. createAndSubmitTask and doWork both reject EJECT and ERROR; ERROR's label is written
    * into the tracker only by onStartup to mark an operation that was cut short.
    */
   public enum PodFederationOperationType {
      INIT("initialize"),
      JOIN("join"),
      UNJOIN("unjoin"),
      UNINIT("uninitialize"),
      EJECT("eject"),
      ERROR("error");

      public String viewApiName;

      PodFederationOperationType(String name) {
         this.viewApiName = name;
      }
   };

   /**
    * Service name passed to ProfileUtil to build the profiling operation and object-type names in
    * each worker thread.
    */
   private static final ServiceName serviceName = ServiceName.PodFederation;

   private static final Logger log = Logger
         .getLogger(PodFederationOperationController.class);

   /**
    * Logger that every worker thread's profiling message is finished and logged to, in that
    * thread's finally block.
    */
   private static Logger profileLog = ProfilingLog.getLogger(PodFederationManager.class);

   /**
    * Shared helper used by toTaskInfo to fill a TaskInfo from the stored task record.
    */
   private static final TaskInfoUtil taskInfoUtil = new TaskUtil.TaskInfoUtil();

   /**
    * Tracker related constants.
    */
   private static final String POD_FEDERATION_TASK_FACTORY_NAME = "PodFederationTaskFactory";

   /**
    * Singleton
    */
   private static final PodFederationOperationController singleton = new PodFederationOperationController();

   // member variable
   private PodFederationTrackerHelper trackerHelper = null;
   /**
    * Local pod GUID read once in the constructor; each tracker helper method fetches it through
    * getInstance() to use as the key of the lock object.
    */
   private String podId = null;
   /**
    * Makes getActivePodFederationOperation run the stale-lock handling in onStartup on its first
    * call only. It is set even when onStartup throws, so a failed attempt is not repeated.
    */
   private boolean onStartupCalled = false;


   /*
    * Registers the task factory when the class is loaded.
    */
   static {
      // Registers the factory under POD_FEDERATION_TASK_FACTORY_NAME so that createAndSubmitTask
      // can create tasks by that name. A registration failure is logged only at debug level and
      // does not stop the class from loading; later task creation by that name then depends on the
      // controller.
      try {
         log.debug("registering " + POD_FEDERATION_TASK_FACTORY_NAME);
         TaskAccess.getTaskController().registerTaskImplFactory(
               POD_FEDERATION_TASK_FACTORY_NAME, new PodFederationTaskFactory());
      } catch (TaskImplException e) {
         if (log.isDebugEnabled()) {
            log.debug("Failed to register ProvisioningTaskFactory", e);
         }
      }
   }

   /**
    * Singleton class shouldn't have public or protected constructor
    */
   private PodFederationOperationController() {
      // Runs during class initialization, because the singleton field is initialized before the
      // static block below it in the source.
      trackerHelper = new PodFederationTrackerHelper();
      // Fixed for the lifetime of the singleton, so every lock, update and release in the tracker
      // helper uses the same key.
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
    * Thrown by obtainTrackerLock when a lock object already exists for this pod. Its three fields
    * are copied straight from the tracker object by concurrentFaultFromTracker.
    */
   public static class ConcurrentFederationOpFault extends Exception {
      private static final long serialVersionUID = 1L;

      String nodeName;
      String operation;
      String taskId;

      /**
       * Chooses the plain concurrent-operation message when no task id was recorded, which is the
       * case for eject and for a lock whose task id has not been written yet. Otherwise it chooses
       * the variant that also carries the task id.
       */
      public Message getVlsiMessage() {
         Message message;
         if (taskId == null) {
            message = new Message(MessageId.POD_FEDERATION_CONCURRENT_OPERATION);
         }
         else {
            message = new Message(MessageId.POD_FEDERATION_CONCURRENT_OPERATION_WITH_TASK);
            // Wraps the recorded task id; the value from getId is what goes into the message.
            TaskIdX taskIdX = new TaskIdX(taskId);
            message.put(MessageAttribute.TASK_ID, taskIdX.getId());
         }
         message.put(MessageAttribute.CONCURRENT_OPERATION_NAME, operation);
         message.put(MessageAttribute.NODE_NAME, nodeName);
         return message;
      }

      /**
       * Returns the message text; eject uses this text for the invalid-request fault it throws.
       */
      public String toString() {
         return getVlsiMessage().toString();
      }
   }

   /**
    * Holds the pod federation tracker instance. The object stored under the local pod id is the
    * lock, and its NODE_NAME, OP_NAME and TASK_ID fields describe who holds it and for what.
    */
   private static class PodFederationTrackerHelper {
     /**
       * Tracker public variable name.
       */
      public static final String POD_FEDERATION_TRACKER_NAME =
         "TRACKER_POD_FEDERATION";
      /**
       * Field names inside the lock object; concurrentFaultFromTracker reads back the same three
       * names that obtainTrackerLock and updateTrackerWithTaskId write.
       */
      public static final String TO_PARAM_NODE_NAME = "NODE_NAME";
      public static final String TO_PARAM_OP_NAME = "OP_NAME";
      public static final String TO_PARAM_TASK_ID = "TASK_ID";

      /**
       * Looked up once by name when the helper is built in the controller's constructor, and
       * reused by every helper method.
       */
      private final TrackerInstance podOpTracker;

      PodFederationTrackerHelper() {
         podOpTracker = TrackerManager.getInstance().getTrackerInstance
               (POD_FEDERATION_TRACKER_NAME);
      }

      /**
       * Constructs a ConcurrentFederationOpFault object from the data contained in
       * a tracker object.  This is needed to communicate the data back to the
       * original caller.
       */
      private ConcurrentFederationOpFault
      concurrentFaultFromTracker(TrackerObject to) {

         // Fields are package-private and set directly. TASK_ID may still be null if the holder
         // has not recorded a task yet, which selects the plain message in getVlsiMessage.
         ConcurrentFederationOpFault e = new ConcurrentFederationOpFault();

         e.nodeName  = to.getString(TO_PARAM_NODE_NAME);
         e.operation = to.getString(TO_PARAM_OP_NAME);
         e.taskId    = to.getString(TO_PARAM_TASK_ID );

         return e;
      }

      /**
       * Gets the active operation from the Tracker
       *
       *  @return the active operation name or null if one does not exist
       *          or can't be found.
       */
      private synchronized String getActiveOperation() {
         // Returns the OP_NAME of the current lock object, or null when there is none. After
         // onStartup has marked a leftover lock, this returns "error".
         String podId = PodFederationOperationController.getInstance().getPodId();

         TrackerObject tObject = podOpTracker.getTrackerObject(podId, true);

         if (tObject != null) {
           return tObject.getString(TO_PARAM_OP_NAME);
         }
         return null;
      }

      /**
       * Obtains the global lock to perform an operation on this pod for
       * <code>podId</code>.
       *
       * @param opType the operation being invoked.
       *
       * @return <code>boolean</code> true if the lock was obtained;
       *         <code>false</code> otherwise.
       *
       * @throws ConcurrentFederationOpFault if an operation is already active on the pod
       */
      private synchronized boolean obtainTrackerLock(PodFederationOperationType opType)
            throws ConcurrentFederationOpFault {
         // Checks for an existing object and adds one as separate steps. Synchronization covers
         // only callers in this process, so another holder can add the same key in between;
         // addTrackerObject then fails with an AddException, which is logged, and false is
         // returned instead of a fault.
         String podId = PodFederationOperationController.getInstance().getPodId();
         TrackerObject tObject = podOpTracker.getTrackerObject(podId, true);
         // An existing object means someone holds the lock, so the caller gets a fault describing
         // that holder rather than a false return.
         if(tObject != null) {
            throw concurrentFaultFromTracker(tObject);
         }

         // Every exception during creation leaves this false. Callers treat false as "not locked"
         // and must not call releaseTrackerLock.
         boolean createTrackerSuccess = false;
         try {
            tObject = new TrackerObject(podId);
            TrackerObject.Updater updater = tObject.getUpdater(true);
            // Records which connection server holds the lock; onStartup compares this with the
            // local id to decide whether a leftover lock belongs to this node.
            updater.setString(TO_PARAM_NODE_NAME, ConnectionServerIdX.getLocalInternalId());
            updater.setString(TO_PARAM_OP_NAME, opType.viewApiName);
            // The fields are pushed before the object is added, so it enters the tracker already
            // carrying the node and operation.
            tObject.pushUpdates(updater);
            podOpTracker.addTrackerObject(tObject, true);
            if (log.isDebugEnabled()) {
               log.debug("Added tracker object for podId " + podId);
            }
            createTrackerSuccess = true;
         }
         catch(UpdateException ue) {
            log.debug("Failed to push initial update to tracker object", ue);
         }
         catch(AddException ae) {
            // someone beat us to the update
            log.debug("Failed to add tracker object", ae);
         }
         catch (Exception e) {
            // Log a generic type exception
            log.debug("Failed to create tracker object",e);
         }

         return createTrackerSuccess;
      }

      /*
       * Updates tracker object with task Id. To be used in the task handler to enable
       * monitoring of failed task via tracker.
       */
      private void updateTrackerWithTaskId(String taskId) throws Exception {
         // Requires the lock object to exist, so it is called only after obtainTrackerLock
         // returned true. If the object is missing, the plain Exception reaches run's generic
         // catch, which sets UNEXPECTED_ERROR and still releases the lock.
         String podId = PodFederationOperationController.getInstance().getPodId();
         TrackerObject tObject = podOpTracker.getTrackerObject(podId);
         if(tObject == null) {
            throw new Exception("Tracker object: " + podId
                  + " not found in tracker: " + POD_FEDERATION_TRACKER_NAME);
         }

         try {
            TrackerObject.Updater updater = tObject.getUpdater(true);
            updater.setString(TO_PARAM_TASK_ID, taskId);
            tObject.pushUpdates(updater);
            if (log.isDebugEnabled()) {
               log.debug("Update tracker object:" + podId + " with task Id = " + taskId);
            }
         }
         catch(UpdateException ue) {
            // A failed push is only logged and the operation goes on. A concurrent caller's fault
            // then lacks the task id and uses the plain message.
            log.error("Failed to push update to tracker object: " + podId
                  + " to tracker instance: " + POD_FEDERATION_TRACKER_NAME, ue);
         }
      }
      /**
       * Deletes the tracker object for this <code>podId</code>.
       *
       */
      private synchronized void releaseTrackerLock() {
         // A missing object is logged as an error, but the removal is still attempted through
         // TrackerHelper. Only a TaskValueNotSetException from that call is caught.
         String podId = PodFederationOperationController.getInstance().getPodId();
         TrackerObject tObject = podOpTracker.getTrackerObject(podId);
         if(tObject == null) {
            log.error("Tracker object: " + podId
                  + " not found in tracker: " + POD_FEDERATION_TRACKER_NAME);
         }

         try {
            //Remove the tracker object
            TrackerHelper.removeTrackerObject(podOpTracker, podId);
            if (log.isDebugEnabled()) {
               log.debug("Have deleted operation tracked for " + podId
                     + " from the tracker instance: " + POD_FEDERATION_TRACKER_NAME);
            }
         }
         catch(TaskValueNotSetException e) {
            log.error("Could not remove  pod operation information for pod" + podId
                  + " from tracker instance: " + POD_FEDERATION_TRACKER_NAME);
         }
      }

      /**
       * Handles stale operation when ConnectionServer starts up.
       */
      private synchronized void onStartup() {
         // Acts only on a lock object that exists and that this node created, comparing node ids
         // without regard to case. If federation has reached either settled state (initialized and
         // synced, or uninitialized and synced), the object is removed. Otherwise OP_NAME is
         // overwritten with "error" and the object stays, so later operations keep getting a
         // concurrency fault until the lock is released.
         String podId = PodFederationOperationController.getInstance().getPodId();
         TrackerObject tObject = podOpTracker.getTrackerObject(podId);
         if(tObject == null) {
            return;
         }
         // Locks held by other connection servers are left alone, since their operations may still
         // be running there.
         if(!StringUtils.equalsIgnoreCase(ConnectionServerIdX.getLocalInternalId(),
               tObject.getString(TO_PARAM_NODE_NAME))) {
            return;
         }

         // Check whether the operation has completed by checking the operational
         // state. If it has completed and synced, clear the tracker. Otherwise update
         // tracker with ERROR state.
         try {
            // If either state check throws, the exception is logged and execution falls through to
            // marking the lock as an error.
            if (FederationUtil.isPodFederationInitializedAndSynced()
                  || FederationUtil.isPodFederationUninitializedAndSynced()) {
               try {
                  podOpTracker.removeTrackerObject(podId);
                  log.debug("Cleared tracker lock for completed operation.");
               } catch(RemoveException e) {
                  log.error("Failed to remove tracker object.");
                  log.debug("Failed to remove tracker object.", e);
               }
               return;
            }
         }
         catch (Exception e) {
            log.error("Unexpected error occurred: " + e);
            log.debug("Unexpected error occurred", e);
         }

         try {
            // Only OP_NAME is changed; the node id and any task id stay in the object for later
            // faults to report.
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
    * Listener attached to initialize and join tasks. When the task finishes with OK it adds
    * missing default permissions on the root global folder, creates this pod's
    * unauthenticated-user entries in global LDAP, registers the linked-mode certificate manager
    * and re-imports the signing and encryption cert ids.
    */
   private static class PodFederationPostInitializationHandler implements TaskListener {
      /**
       * Static and shared by all tasks. It holds the handler created last; it is cleared when that
       * handler sees a terminal state, and older handlers check it to ignore their callbacks.
       */
      private static PodFederationPostInitializationHandler activeInstance = null;
      private final ViewAPIContext context;
      private final PodFederationOperationType operationType;

      private PodFederationPostInitializationHandler(ViewAPIContext context,
         PodFederationOperationType operationType) {
         this.context = context;
         this.operationType = operationType;
      }

      /**
       * Always creates a new handler and makes it the active one, replacing any earlier handler
       * that has not yet seen a terminal state.
       */
      public static PodFederationPostInitializationHandler getInstance(ViewAPIContext context,
         PodFederationOperationType operationtype) {

         PodFederationPostInitializationHandler instance =
            new PodFederationPostInitializationHandler(context, operationtype);

         if (activeInstance != null) {
            // A previous pod federation postInitialization handler is still active.
            // It is overwritten by the instance created now; the older instance
            // is not cleaned up.
            log.error("Old Pod federation operation  " + activeInstance.operationType +
               " PostInitializationHandler is still active , ignore it");
         }
         activeInstance = instance;
         return instance;
      }

      @Override
      public void taskStateChanged(Task task, State newState) {
         // A replaced handler returns here without removing itself from its task.
         if (activeInstance != this) {
            // Ignore the callback from older instance of PostInitializationHandler
            log.debug("Ignoring the callback from the old Pod federation operation " + operationType);
            return;
         }
         // Callbacks for non-terminal states are ignored, and the handler stays active.
         if (Task.State.isTerminalState(newState)) {
            if (task != null) {
               try {
                  if (newState == Task.State.FINISHED) {
                     // Follow-up work runs only for FINISHED with an OK result. getResult can
                     // throw a TaskException, which is caught below.
                     if (task.getResult().getResultCode() == Result.ResultCode.OK) {
                        RoleManager roleManager = new RoleManager(context);
                        // For each listed role that applies to global access groups, adds the
                        // default permission on the root global folder. A directory failure for
                        // one role is logged and the loop goes on to the next.
                        for(Role.RoleInfo info : roleManager.list(false)) {
                           if(info.data.appliesToGlobalAccessGroup) {
                              try {
                                 roleManager.addDefaultPermissionOnRootGlobalFolder(info);
                              }
                              catch(ADAMServerException e) {
                                 log.error("Failed to create missing root global permission.", e.getMessage());
                              }
                           }
                        }
                        // Creates the local pod's unauthenticated-user entries in global LDAP;
                        // unjoin and eject delete such entries during their cleanup.
                        UnauthenticatedAccessUserManager uaUserManager = new UnauthenticatedAccessUserManager(context);
                        uaUserManager.createPodUnauthUserEntriesInGlobalLDAP();
                        LinkedModeCertificateManager.registerLinkedModeCertificateManager(
                           LinkedModeCertificateManager.getInstance());

                        // Re-import the current signing and encryption cert ids
                        // after a successful init/join.
                        SharedCredManager.getInstance().importCurrentSigningAndEncryptionCertIds();
                    }
                  }
               } catch (TaskException e) {
                  // A TaskException skips the remaining follow-up steps but the listener is still
                  // removed below.
                  if (log.isDebugEnabled()) {
                     log.debug("Unable to get the result of Pod Federation task " + operationType +
                        " PodFederationPostInitializationHandler", e);
                  }
               } catch (KeyVaultException | SharedCredException e) {
                  // Key vault and shared-credential failures come from the cert id re-import.
                  // Everything done before that step has already taken effect.
                  log.error("Unable to persist Signing keys and current Encryption keys to global ldap", e);
               }
               try {
                  // Detaches the handler after the terminal state so it receives no more
                  // callbacks. A failure here is only logged.
                  task.removeListener(this);
               } catch (TaskException e) {
                  if (log.isDebugEnabled()) {
                     log.debug("Unable to remove the task listener- " + operationType +
                        " PodFederationPostInitializationHandler", e);
                  }
               }
            }
            // Cleared on every terminal state, even when task is null, so the next getInstance
            // does not report a stale handler.
            activeInstance = null;
         }
      }
   };

   /**
    * Builds init params, creates the task through the registered factory, tags it with public vars
    * giving a category and a per-operation type, and submits it to run at once. No lock is taken
    * here; the handler takes it in run, so a concurrency conflict appears as the task's error
    * result rather than as an exception from this method.
    */
   @SuppressWarnings("serial")
   private Task createAndSubmitTask(PodFederationOperationType opType, Map<String, String> additionalInitParams)
         throws Exception {

      Task task = null;

      // A null type is rejected before any params are built.
      if (opType == null) {
         throw FaultUtil.createInvalidRequest("PodFederation Operation Type is missing");
      }

      // Create TaskSpecifer
      final Map<String, String> initParams = new HashMap<String, String>();
      // Stores the constant name, not viewApiName, because the handler parses it with valueOf.
      initParams.put(PodFederationOperationController.FEDERATION_OPERATION_TYPE,
            opType.toString());
      // Extra params are copied after the type entry, so a map with the same key would replace it;
      // join supplies only its three join keys.
      if(additionalInitParams != null) {
         initParams.putAll(additionalInitParams);
      }

      // Time before a completed task gets cleaned up: 24 hours.
      final long taskTimeoutMilliseconds = 24 * 60 * 60 * 1000L;
      // The run timeout is 40 minutes (2,400,000 ms), 10 minutes more than the handler's own
      // 30-minute (1,800,000 ms) limit, which is measured from the handler's initialize. The
      // 24-hour value above is 86,400,000 ms.
      final long taskRunTimeoutMilliseconds = 40 * 60 * 1000L;
      final TaskSpecifier myTaskSpecifer = new TaskSpecifier(
         taskTimeoutMilliseconds, taskRunTimeoutMilliseconds);

      //Creat the task
      task = TaskAccess.getTaskController()
            .create(POD_FEDERATION_TASK_FACTORY_NAME, myTaskSpecifer, initParams);
      // The type string is chosen per operation and passed, with the category, to
      // createViewAPIVars as the task's public vars.
      String taskType = null;
      switch (opType) {
         case INIT:
            taskType = "POD_FEDERATION_INITIALIZING";
            break;
         case UNINIT:
            taskType = "POD_FEDERATION_UNINITIALIZING";
            break;
         case JOIN:
            taskType = "POD_FEDERATION_JOINING";
            break;
         case UNJOIN:
            taskType = "POD_FEDERATION_UNJOINING";
            break;
         // EJECT falls through to the invalid-request fault because eject never runs as a task.
         case EJECT:
            // Eject operation is executed in the main thread.
         case ERROR:
         default:
            throw FaultUtil.createInvalidRequest("Invalid PodFederation Operation Type ",
               opType.toString());
      }

      //Track the task
      Map<String, String> taskPubVars = ViewAPITaskUtils.createViewAPIVars(
            "POD_FEDERATION_CATEGORY", taskType, false);
      task.addPublicVars(taskPubVars);

      //Start the task
      task.submit("Immediate");

      // Returns the submitted task; callers turn it into a TaskInfo and may attach a listener.
      return task;
   }

   /**
    * Cleans up, in order, for the given (ejected) pod: its global assignments for unassigned
    * desktops and applications, user-assigned pod references, its unauthenticated-user entries in
    * global LDAP, and its pod admin role assignments. The PodIdX internal id is the GUID passed to
    * doPodAdminRoleAssignmentCleanup. Any directory failure stops the remaining steps.
    */
   private void doEjectCleanup(ViewAPIContext ctx, PodId podId) throws ADAMServerException {

      // Clean up global assignment for unassigned desktops/applications
      GlobalAssignmentUtil.cleanUpGlobalAssignmentForPod(podId, ctx);

      GlobalAssignmentUtil.clearUserAssignedPods(ctx, podId);

      // Delete unauthenticated user ADAM entries in Global LDAP
      UnauthenticatedAccessUserManager uaUserManager = new UnauthenticatedAccessUserManager(ctx);
      uaUserManager.deletePodUnauthUserEntriesInGlobalLDAP(podId);

      // Clean up pod admin role assignment for the ejected pod
      String podGUID = (new PodIdX(podId)).getInternalId();
      doPodAdminRoleAssignmentCleanup(ctx, podGUID);
   }

   /**
    * Runs the same first three cleanup steps for the given pod. It then passes a null GUID, which
    * makes doPodAdminRoleAssignmentCleanup select the local pod's assignments.
    */
   private void doUnjoinCleanup(ViewAPIContext ctx, PodId podId) throws ADAMServerException {

      // Clean up global assignment for unassigned desktops/applications
      GlobalAssignmentUtil.cleanUpGlobalAssignmentForPod(podId, ctx);

      GlobalAssignmentUtil.clearUserAssignedPods(ctx, podId);

      // Delete unauthenticated user ADAM entries in Global LDAP
      UnauthenticatedAccessUserManager uaUserManager = new UnauthenticatedAccessUserManager(ctx);
      uaUserManager.deletePodUnauthUserEntriesInGlobalLDAP(podId);

      // Clean up pod admin role assignment for the local pod
      doPodAdminRoleAssignmentCleanup(ctx, null);
   }

   /**
    * Visits every global access group's folder and collects pod admin role assignments there: the
    * local pod's when podGUID is null, otherwise those of the given pod. It removes them by cn in
    * one call per folder, and a folder with none is skipped. A directory exception ends the loop,
    * leaving later folders untouched.
    */
   private void doPodAdminRoleAssignmentCleanup(ViewAPIContext ctx, String podGUID)
            throws ADAMServerException {
      GlobalAccessGroupManager globalAGManager = new GlobalAccessGroupManager(ctx);
      GlobalAccessGroup.GlobalAccessGroupInfo[] infos = globalAGManager.list();
      AdamPodAdminRoleAssignmentManager podAdminRoleAssignmentMan =
               AdamPodAdminRoleAssignmentManager.getInstance();
      for(GlobalAccessGroup.GlobalAccessGroupInfo info : infos) {
         // Converts the access group id into the folder id that the assignment manager expects.
         String globalFolderId = new GlobalAccessGroupIdX(info.id).getAdamFolderId();
         List<AdamPodAdminRoleAssignment> assignments = new ArrayList<>();
         if (podGUID == null) {
            assignments = podAdminRoleAssignmentMan.getLocalPodAssignmentsOnFolder(
                     ctx.getVDIContext(), globalFolderId);
         } else {
            assignments = podAdminRoleAssignmentMan.getPodAssignmentsOnFolder(ctx.getVDIContext(),
                     globalFolderId, podGUID);
         }
         if (!assignments.isEmpty()) {
            // Assignments are removed by common name, so only each assignment's cn is collected.
            List<String> ids = assignments.stream().map((assignment) -> assignment.getCn())
                     .collect(Collectors.toList());
            podAdminRoleAssignmentMan.removePodAdminRoleAssignments(
                     ctx.getVDIContext(), ids, globalFolderId);
         }
      }
   }

   /**
    * Reads the stored task record by the task's id and copies it into a new TaskInfo. Callers do
    * this right after submitting, so the result shows the task's state at that moment.
    */
   private com.vmware.vdi.vlsi.binding.vdi.task.Task.TaskInfo toTaskInfo(DALContext ctx, Task task)
      throws Exception {

      DALObjectStore taskStore     = TaskEntityDefinition.TASK_DEFINITION.getObjectStore(ctx);
      DALPartialObject taskPo      = taskStore.get(task.getId());

      com.vmware.vdi.vlsi.binding.vdi.task.Task.TaskInfo taskInfo = new com.vmware.vdi.vlsi.binding.vdi.task.Task.TaskInfo();
      taskInfo.setId(new TaskIdX(task.getId()));
      taskInfoUtil.read(taskInfo, TaskEntityDefinition.TASK_DEFINITION, taskPo);
      return taskInfo;
   }

   /**
    * Reports the operation name held in the lock object, or null. On the first call it first runs
    * onStartup so that a lock left by this node is either cleared or marked "error".
    */
   public String getActivePodFederationOperation() {
      PodFederationTrackerHelper trackerHelper = getTrackerHelper();
      if (!onStartupCalled) {
         try {
            // Exceptions are logged at debug level, and the active operation is still read below.
            trackerHelper.onStartup();
         } catch (Exception e) {
            log.debug("Failure during onStartup", e);
         }
         onStartupCalled = true;
      }
      return trackerHelper.getActiveOperation();
   }

   /**
    * Starts an INIT task, takes a TaskInfo snapshot, then attaches the follow-up listener, which
    * replaces any earlier active listener.
    */
   public TaskInfo initialize(ViewAPIContext ctx) throws Exception {

      if(ctx == null) {
         throw new IllegalArgumentException("ViewAPIContext is required.");
      }

      Task task = createAndSubmitTask(PodFederationOperationType.INIT, null);
      TaskInfo taskInfo = toTaskInfo(ctx.getDALContext(), task);
      // The listener keeps ctx so that its follow-up work runs with the caller's context once the
      // task finishes.
      task.addListener(PodFederationPostInitializationHandler.getInstance(ctx,
         PodFederationOperationType.INIT));
      return taskInfo;
   }

   /**
    * Only remoteServer is checked here. userName and encPassword pass through unchecked and may be
    * null; the handler again requires only the server address.
    */
   public TaskInfo join(ViewAPIContext ctx,
                        String remoteServer,
                        String userName,
                        String encPassword) throws Exception {

      if(ctx == null) {
         throw new IllegalArgumentException("ViewAPIContext is required.");
      }
      if(StringUtils.isBlank(remoteServer)) {
         throw new IllegalArgumentException("remoteServer is required.");
      }

      Map<String, String> remoteServerParam = new HashMap<String, String>();
      remoteServerParam.put(PodFederationOperationController.JOIN_REMOTE_SERVER_ADDR,
            remoteServer);
      remoteServerParam.put(PodFederationOperationController.JOIN_USER_NAME,
            userName);
      remoteServerParam.put(PodFederationOperationController.JOIN_PASSWORD,
            encPassword);
      // The three join entries are merged into the task's init params; the handler reads them in
      // its initialize.
      Task task = createAndSubmitTask(PodFederationOperationType.JOIN, remoteServerParam);
      TaskInfo taskInfo = toTaskInfo(ctx.getDALContext(), task);
      task.addListener(PodFederationPostInitializationHandler.getInstance(ctx,
         PodFederationOperationType.JOIN));
      return taskInfo;
   }

   /**
    * Runs the unjoin cleanup for the local pod synchronously, before the task exists and without
    * the tracker lock. If that cleanup throws, no task is created.
    */
   public TaskInfo unjoin(ViewAPIContext ctx) throws Exception {

      if(ctx == null) {
         throw new IllegalArgumentException("ViewAPIContext is required.");
      }

      // Builds the local pod id from the federation's local GUID rather than from the cached podId
      // field.
      doUnjoinCleanup(ctx, new PodIdX(FederationUtil.getLMVLocalPodGuid()));
      Task task = createAndSubmitTask(PodFederationOperationType.UNJOIN, null);
      TaskInfo taskInfo = toTaskInfo(ctx.getDALContext(), task);
      return taskInfo;
   }

   /**
    * Starts an UNINIT task with no cleanup and no follow-up listener, and returns its snapshot.
    */
   public TaskInfo uninitialize(ViewAPIContext ctx) throws Exception {

      if(ctx == null) {
         throw new IllegalArgumentException("ViewAPIContext is required.");
      }

      Task task = createAndSubmitTask(PodFederationOperationType.UNINIT, null);
      TaskInfo taskInfo = toTaskInfo(ctx.getDALContext(), task);
      return taskInfo;
   }

   /**
    * Runs eject synchronously under the tracker lock, because there is no task handler to take it.
    * INIT is the type passed, so a caller refused meanwhile sees a concurrent fault naming
    * "initialize".
    */
   public void eject(ViewAPIContext ctx, PodId podId, String podName) throws Exception {

      if(ctx == null) {
         throw new IllegalArgumentException("ViewAPIContext is required.");
      }

      // Lock the TrackerObject first to prevent concurrent execution of pod federation operations.
      boolean lockObtained = false;

      try {
         lockObtained = getInstance().getTrackerHelper().obtainTrackerLock(
               PodFederationOperationController.PodFederationOperationType.INIT);
         // A false return (the lock object could not be created) becomes a server fault;
         // lockObtained stays false, so nothing is released.
         if (!lockObtained) {
            throw FaultUtil.createViewServerFault("Failed to perform PodFederation eject operation.");
         }

         // Directory cleanup for the ejected pod comes before the linked-mode eject. If the
         // cleanup throws, the eject call is skipped and the lock is still released in finally.
         doEjectCleanup(ctx, podId);
         AdminUtils.LinkedModeViewOperation.eject(podName);
      } catch (ConcurrentFederationOpFault e) {
         // The other holder's details become an invalid-request fault. lockObtained is still
         // false, so that holder's lock is not removed.
         throw FaultUtil.createInvalidRequest(e.toString());
      } finally {
         if (lockObtained) {
            getInstance().getTrackerHelper().releaseTrackerLock();
         }
      }
   }

   /**
    *
    * PodFederationTaskFactory for creating PodFederationTaskHandler instance
    *
    */
   public static class PodFederationTaskFactory implements TaskImplFactory {

      /**
       * Creates TaskImpl object.
       */
      @Override
      public TaskImpl createTaskImpl(String factoryName, String taskName)
            throws TaskCreationException {
         // Each task gets its own handler instance, so the fields below are per task.
         return new PodFederationTaskHandler();
      }

   }

   /**
    *
    * PodFederationTaskHandler for reporting the operation completion status.
    *
    */
   public static class PodFederationTaskHandler implements PersistentTaskImpl {

      /**
       * Given by the framework through setTaskManager before run; used for the task id, the result
       * and progress.
       */
      private TaskManager    manager;
      private PodFederationOperationType operationType;
      /**
       * Set to true in the finally block of whichever worker thread doWork started. handleProgress
       * waits on it before checking result and sync state.
       */
      private boolean        wsAdminWorkDone   = false;
      private boolean        recoverCalled     = false;
      private boolean        cancelCalled      = false;
      /**
       * Written by the worker thread, replaced by handleProgress on a timeout, defaulted to
       * UNEXPECTED_ERROR in doWork if still null, and finally stored by run.
       */
      private Result         result            = null;

      /**
       *
       * param for Federation join operation
       *
       */
      private String  joinRemoteServerAddr  = null;
      private String  joinUserName          = null;
      private String  joinEncPassword       = null;
      /**
       * Set in initialize; handleProgress measures the 30-minute limit from this time, not from
       * the start of run.
       */
      private long    startTime;

      /**
       * Returns task specific parameters. It requires "PodFederationOperationType" param.
       */
      @Override
      public Map<String, String> initialize(Map<String, String> initialParams)
            throws TaskCreationException {
         startTime = System.currentTimeMillis();
         if (log.isDebugEnabled()) {
            log.debug("The initialize() method has been invoked");
         }
         // Null params or a blank type fail task creation with a TaskCreationException.
         if (initialParams == null) {
            throw new TaskCreationException(
                  "Invalid initial parameters for PodFederation task: null");
         }

         String opType = initialParams.get(FEDERATION_OPERATION_TYPE);
         if (StringUtils.isBlank(opType)) {
            throw new TaskCreationException(
                  "Invalid initial parameters for PodFederation task: " +
                  "PodFederationOperationType is missing.");
         }
         // Parses the constant name written by createAndSubmitTask; a string matching no constant
         // makes valueOf throw an IllegalArgumentException.
         operationType = PodFederationOperationType.valueOf(opType);
         if (operationType == null) {
            throw new TaskCreationException(
                  "Invalid initial parameters for PodFederation task: " +
                  "PodFederationOperationType " + opType + " is invalid.");
         }
         // Only JOIN reads its extra params, and only the server address is required.
         if (operationType == PodFederationOperationType.JOIN) {
            joinRemoteServerAddr =
                  initialParams.get(PodFederationOperationController.JOIN_REMOTE_SERVER_ADDR);
            if (StringUtils.isBlank(joinRemoteServerAddr)) {
               throw new TaskCreationException(
                     "Invalid initial parameters for PodFederation Join task: " +
                     "JoinRemoteServerAddr is required.");
            }

            joinUserName = initialParams.get(PodFederationOperationController.JOIN_USER_NAME);
            joinEncPassword =
                  initialParams.get(PodFederationOperationController.JOIN_PASSWORD);
            // The map is changed in place and returned to the framework, so the encrypted password
            // is left only in this handler's field.
            initialParams.remove(PodFederationOperationController.JOIN_PASSWORD);
         }

         return initialParams;
      }

      /**
       * Simply release the trackerLock upon recovery.
       */
      @Override
      public void recover()
            throws TaskNotRecoveredException {
         // Removes whatever lock object exists for this pod and sets recoverCalled, so a later run
         // returns at once without setting a result or sending an event.
         log.warn("The recover() method has been invoked");
         getInstance().getTrackerHelper().releaseTrackerLock();
         recoverCalled = true;
      }

      /**
       * Saves the handle of TaskManager when TaskController calls setTaskManager()
       */
      @Override
      public void setTaskManager(TaskManager manager) {
         if (log.isDebugEnabled()) {
            log.debug("The setTaskManager() method has been invoked");
         }
         this.manager = manager;
      }

      /**
       * Starts thread to perform the given operation. Then, the main thread will
       * keep polling until the corresponding operation is completed before updating
       * Result and operation tracker.
       */
      @Override
      public void run() {
         if (log.isDebugEnabled()) {
            log.debug("The run() method has been invoked");
         }

         // Recovered or cancelled tasks return before taking the lock, so no result is stored and
         // no event is sent.
         if(recoverCalled) {
            log.warn("Task was recovered, exiting run.");
            return;
         }

         if(cancelCalled) {
            log.info("Task was cancelled, exiting run.");
            return;
         }

         boolean lockObtained = false;
         String concurrentOperation = null;

         try {
            // There are three outcomes: true leads to work, false gives LOCK_FAILED, and a fault
            // gives a concurrent-operation error naming the holder's operation.
            lockObtained = getInstance().getTrackerHelper().obtainTrackerLock(operationType);
            if(!lockObtained) {
               result = ViewAPITaskUtils
                     .createResult(ResultCode.ERROR, MessageId.POD_FEDERATION_LOCK_FAILED);
            }
            else {
               // Records this task's id in the lock so that a refused caller's fault can name it.
               getInstance().getTrackerHelper().updateTrackerWithTaskId(manager.getId());
               // Blocks until the worker thread finishes and synchronization completes, or until a
               // timeout or cancel.
               doWork();
            }
         }
         catch (ConcurrentFederationOpFault cfe) {
            // Kept so that the event below can be the concurrent-operation type and carry the
            // holder's operation name.
            concurrentOperation = cfe.operation;
            result = ViewAPITaskUtils.createResult(ResultCode.ERROR, cfe.getVlsiMessage());
         }
         catch (Exception e) {
            if (log.isDebugEnabled()) {
               log.debug("Task failed with unexpected error: ", e);
            }
            // Any other failure, including a missing lock object or an invalid type from doWork,
            // ends as UNEXPECTED_ERROR.
            result = ViewAPITaskUtils.createResult(ResultCode.ERROR, MessageId.UNEXPECTED_ERROR);
         }
         finally {
            // The lock is released only if this run created it, so a concurrency fault never
            // removes the other holder's lock.
            if(lockObtained) {
               getInstance().getTrackerHelper().releaseTrackerLock();
            }
         }

         try {
            // If storing the result fails, run returns, but the finally block still sends the
            // event.
            manager.setResult(result);
         }
         catch(TaskNotFoundException tnfe) {
            log.error("Exception setting task result: " + tnfe.getMessage());
            return;
         }
         catch(TaskValueNotSetException tvnse) {
            log.error("Exception setting task result: " + tvnse.getMessage());
            return;
         }
         finally {
            // Send federation operation event
            EventLogger eventLogger = new EventLogger();
            EventType  eventType;

            // Event choice: a concurrency conflict wins; otherwise join has its own success and
            // failure types, and every other operation uses the generic pair, both decided by the
            // result code.
            if (concurrentOperation != null) {
               eventType = EventType.VLSI_POD_FEDERATION_CONCURRENT_OP;
            }
            else {
               if (operationType == PodFederationOperationType.JOIN) {
                  eventType =
                        (result.getResultCode() == ResultCode.OK) ?
                              EventType.VLSI_POD_FEDERATION_JOIN_SUCCESS :
                                    EventType.VLSI_POD_FEDERATION_JOIN_FAILURE;
               }
               else {
                  eventType =
                        (result.getResultCode() == ResultCode.OK) ?
                              EventType.VLSI_POD_FEDERATION_OP_SUCCESS :
                                    EventType.VLSI_POD_FEDERATION_OP_FAILURE;
               }
            }

            Event event = eventLogger.create(eventType);
            // Join events carry the remote server address; other operations carry the service name
            // and the operation label.
            if (operationType == PodFederationOperationType.JOIN) {
               event.put(EventAttribute.PROP_REMOTE_POD_ENDPOINT_NAME, joinRemoteServerAddr);
            }
            else {
               event.put(EventAttribute.PROP_VIEW_API_SERVICE_NAME, "PodFederation");
               event.put(EventAttribute.PROP_VIEW_API_METHOD, operationType.viewApiName);
            }
            // Adds the holder's operation name only for concurrency events.
            if (concurrentOperation != null) {
               event.put(EventAttribute.PROP_POD_FEDERATION_CONCURRENT_OP,
                     concurrentOperation);
            }
            // Sent on every path that reaches setResult, including when storing the result failed.
            eventLogger.send(event);
         }
      }

      /**
       * Spawn and kick off the specific operation thread then wait for the operation
       * thread to be completed.
       *
       * @throws Exception
       */
      private void doWork() throws Exception {

         // Each case starts a worker thread and returns at once, so handleProgress does the
         // waiting. EJECT and ERROR throw an invalid request, which run turns into
         // UNEXPECTED_ERROR.
         switch (operationType) {
            case INIT:
               doInit();
               break;
            case UNINIT:
               doUninit();
               break;
            case JOIN:
               doJoin();
               break;
            case UNJOIN:
               doUnjoin();
               break;
            case EJECT:
            case ERROR:
            default:
               throw FaultUtil.createInvalidRequest("Invalid PodFederation Operation Type ",
                  operationType.toString());
         }

         // Returns once the work is done and synced, or on a timeout or cancel, with result
         // possibly replaced by a timeout error.
         handleProgress();

         // Publish the cpa keyPair to global ldap if linked mode init/join succeeded,
         // or stop publishing and key pair rotation if linked mode uninit/unjoin succeeded
         String targetState = (operationType == PodFederationOperationType.INIT
               || operationType == PodFederationOperationType.JOIN) ? "ENABLED" : "DISABLED";
         // Acts on the settled federation state alone, not on result. Once initialized and synced
         // it starts publishing the key pair to global LDAP; once uninitialized and synced it
         // stops publishing and key pair rotation.
         if ("ENABLED".equals(targetState)
               && FederationUtil.isPodFederationInitializedAndSynced()) {
            CPAKeyPairUtils.publishToGlobalLdap(false);
         } else if ("DISABLED".equals(targetState)
               && FederationUtil.isPodFederationUninitializedAndSynced()) {
            CPAKeyPairUtils.stopPublishToGlobalLdapThread();
            CPAKeyPairRotationManager.getInstance().stopCPAKeyPairRotationThread();
         }

         // Represent unexpected failure.
         if(result == null) {
            // Reached when cancel stopped polling before the worker set a result, or when the
            // worker failed with an exception other than AdminException and so never set one.
            log.error("Result object was supposed to be created by the child thread but is still null.");
            result = ViewAPITaskUtils.createResult(ResultCode.ERROR,
                  MessageId.UNEXPECTED_ERROR);
         }
      }

      /**
       * Mark cancelCalled to true. Since operation threads can't be canceled in
       * this implementation now, cancel operation will simply block start of the
       * operation.
       */
      @Override
      public void cancel() {
         // Sets a flag that stops run before it starts and ends handleProgress's polling loop. A
         // worker thread that has already started keeps running.
         if (log.isDebugEnabled()) {
            log.debug("The cancel() method has been invoked.");
         }
         cancelCalled = true;
      }

      /**
       * Returns task load.
       */
      @Override
      public int getTaskLoad() {
         // Always reports a load of 0.
         if (log.isDebugEnabled()) {
            log.debug("The getTaskLoad() method has been invoked");
         }
         return 0;
      }

      /**
       * This method is invoked by TaskController to request the task to finish the
       * given operation immediately. This is not supported here.
       */
      @Override
      public void requestFinish() {
         // Ignored; only cancel affects a running task.
         if (log.isDebugEnabled()) {
            log.debug("The requestFinish() method has been invoked.  Ignored.");
         }
      }

      /**
       * Reports the larger of the new and old percentages, so progress never goes back: with
       * oldPct 40 and a current value of 25, 40 is reported and returned. If reading the current
       * value throws, oldPct is returned and no progress is set.
       */
      private int setPercentage(Progress progress, int oldPct, String targetState) {
         int newPct = oldPct;
         try {
            int curPct = 0;
            // A null target state leaves curPct at 0, so the result is oldPct; the final call
            // passes 100 this way to report completion.
            if (targetState != null) {
               curPct = FederationUtil.getLmvOpPctCompletedForLocalBroker(targetState);
            }
            newPct = curPct > oldPct ? curPct : oldPct;
            progress.setPercentageComplete(newPct);
            manager.setProgress(progress);
         } catch (Exception e) {
            if (log.isDebugEnabled()) {
               log.debug("Failed to set percentage complete for Linked Mode View operation: " +
                     operationType.toString(), e);
            }
         }
         return newPct;
      }

      /**
       * Reports the task progress. It polls the local broker state to determine whether it
       * is synced. Also, it checks the task timeout.
       *
       */
      private void handleProgress() {
         // Polls every 5 seconds while not cancelled. The loop stops when the worker reports an
         // error, when an OK result is synced into the target state, or on one of two timeouts,
         // then reports 100 percent.
         boolean hasManagedTimeoutOccurred = false;
         String targetState = (operationType == PodFederationOperationType.INIT
               || operationType == PodFederationOperationType.JOIN) ? "ENABLED" : "DISABLED";
         int oldPct       = 0;
         Progress progress = new Progress();
         while (!cancelCalled) {
            // True once more than 1,800,000 ms have passed since initialize; at one poll per 5 s
            // that is about 360 polls.
            hasManagedTimeoutOccurred = (System.currentTimeMillis() > startTime
                  + PodFederationOperationController.POD_FEDERATION_TASK_TIMEOUT_MS);
            try {
               // Check whether the operation and sync are completed.
               if (wsAdminWorkDone) {
                  // After an OK result, polling goes on until the target state is synced. Hitting
                  // the limit at that point replaces the OK result with a synchronization timeout.
                  if (result != null && result.getResultCode() == ResultCode.OK) {
                     if (hasManagedTimeoutOccurred) {
                        result = ViewAPITaskUtils.createResult(ResultCode.ERROR,
                              MessageId.POD_SYNCHRONIZATION_TIMEOUT);
                        break;
                     }
                     // INIT and JOIN wait for the initialized-and-synced state; UNINIT and UNJOIN
                     // wait for the uninitialized-and-synced state.
                     if (("ENABLED".equals(targetState)
                           && FederationUtil.isPodFederationInitializedAndSynced()) ||
                         ("DISABLED".equals(targetState)
                           && FederationUtil.isPodFederationUninitializedAndSynced())) {
                        break;
                     }
                  } else {
                     // An error result from the worker, or a null one, ends polling and leaves the
                     // result as it is for doWork to handle.
                     break;
                  }
               }
            } catch (Exception e) {
               if (log.isDebugEnabled()) {
                  log.debug("Failed to verify synchronization completion for Linked Mode View operation: " +
                        operationType.toString(), e);
               }
            }

            // hasManagedTimeoutOccurred should only be true in the weird case that WS Admin hung
            // somewhere and never returned.
            if (hasManagedTimeoutOccurred) {
               // Reached when the worker has not finished by the limit, or when the sync check
               // threw after the limit; either way the result becomes an operation timeout.
               result = ViewAPITaskUtils.createResult(ResultCode.ERROR,
                     MessageId.POD_OPERATION_TIMEOUT);
               break;
            }
            try {
               // Five-second poll interval; an interrupt is only logged and the loop goes on.
               Thread.sleep(5000);
            }
            catch (InterruptedException ie) {
               if (log.isDebugEnabled()) {
                  log.debug("Interrupted sleep", ie);
               }
            }

            // set percentage completed.
            oldPct = setPercentage(progress, oldPct, targetState);
         }

         // Send progress report to manager.
         setPercentage(progress, 100, null);
      }

      /**
       * Runs initialize in a new thread. On success it sets an OK result, then tries to write the
       * default display name into the federation's config entry; a failure there is logged and
       * leaves the result OK.
       */
      private void doInit() {
         new Thread() {
            public void run() {
               ProfilingLog.Message initProfilingMssg = ProfilingLog.beginMessage(
                     ProfileUtil.getOperationName(serviceName, operationType.viewApiName),
                     ProfileUtil.getObjectType(serviceName, ProfileUtil.ObjectSubType.ID),
                     "unknown");

               try {
                  AdminUtils.LinkedModeViewOperation.initialize();
                  // The result is set before the display name step. Polling still waits, because
                  // the done flag is set only in finally.
                  result = ViewAPITaskUtils
                        .createResult(ResultCode.OK, MessageId.POD_FEDERATION_INIT_SUCCESS);

                  // The DAL context is closed automatically once the display name is written or
                  // the write fails.
                  try (DefaultDALContext ctx = DefaultDALContext.get()) {
                     String federationId = FederationUtil.getPodFederationId();
                     initProfilingMssg.setObjectName(federationId);
                     DALObjectStore store = FederationUtil.GLOBAL_COMMON_CONFIG_ENTITY_DEF
                           .getObjectStore(ctx);
                     DALPartialObject po = store.get(federationId);
                     po.set(FederationUtil.ATTR_DEF_DISPLAY_NAME, POD_FEDERATION_DEFAULT_NAME);
                     po.write();
                  } catch (Exception e) {
                     if (log.isDebugEnabled()) {
                        log.debug(
                              "Failed to set the default PodFederation display name", e);
                     }
                  }
               }
               catch (AdminException e) {
                  log.error("Failed to initialize PodFederation.  Message: " + e.getMessage());
                  if (log.isDebugEnabled()) {
                     log.debug("Failed to initialize PodFederation", e);
                  }
                  // The AdminException text goes into the failure message as ERROR_TEXT.
                  Message message = new Message(MessageId.POD_FEDERATION_INIT_FAILURE);
                  message.put(MessageAttribute.ERROR_TEXT, e.getMessage());
                  result = ViewAPITaskUtils.createResult(ResultCode.ERROR,
                        message);
               }
               finally {
                 // The flag is set on every path, after the result has been written, so
                 // handleProgress only sees it once the outcome is known.
                 wsAdminWorkDone = true;
                 initProfilingMssg.finishAndLog(profileLog);
               }
            }
         }.start();
      }

      /**
       * Runs uninitialize in a new thread, sets an OK or failure result, and marks the work done
       * in finally.
       */
      private void doUninit() {
         new Thread() {
            public void run() {
               ProfilingLog.Message uninitProfilingMssg = ProfilingLog.beginMessage(
                     ProfileUtil.getOperationName(serviceName, operationType.viewApiName),
                     ProfileUtil.getObjectType(serviceName, ProfileUtil.ObjectSubType.ID),
                     "unknown");

               try {
                  AdminUtils.LinkedModeViewOperation.uninitialize();
                  result = ViewAPITaskUtils
                        .createResult(ResultCode.OK, MessageId.POD_FEDERATION_UNINIT_SUCCESS);
               }
               catch (AdminException e) {
                  log.error("Failed to uninitialize PodFederation.  Message: " + e.getMessage());
                  if (log.isDebugEnabled()) {
                     log.debug("Failed to uninitialize PodFederation", e);
                  }
                  Message message = new Message(MessageId.POD_FEDERATION_UNINIT_FAILURE);
                  message.put(MessageAttribute.ERROR_TEXT, e.getMessage());
                  result = ViewAPITaskUtils.createResult(ResultCode.ERROR,
                        message);
               }
               finally {
                  wsAdminWorkDone = true;
                  uninitProfilingMssg.finishAndLog(profileLog);
               }
            }
         }.start();
      }

      /**
       * Runs join in a new thread, decrypting the password only for the call. The encrypted value
       * is cleared after a successful join only; on failure the field keeps it.
       */
      private void doJoin() {
         new Thread() {
            public void run() {
               ProfilingLog.Message joinProfilingMssg = ProfilingLog.beginMessage(
                     ProfileUtil.getOperationName(serviceName, operationType.viewApiName),
                     ProfileUtil.getObjectType(serviceName, ProfileUtil.ObjectSubType.ID),
                     "unknown");

               try {
                  AdminUtils.LinkedModeViewOperation.join(
                        joinRemoteServerAddr, joinUserName, SecurityManagerUtil.decryptAsText(joinEncPassword));
                  joinEncPassword = null;
                  result = ViewAPITaskUtils
                        .createResult(ResultCode.OK, MessageId.POD_FEDERATION_JOIN_SUCCESS);
                  // The profiling object name is set from the federation id only after the join
                  // succeeds.
                  joinProfilingMssg.setObjectName(FederationUtil.getPodFederationId());
               }
               catch (AdminException e) {
                  log.error("Failed to join Pod Federation against remote server: " +
                     joinRemoteServerAddr + "  Message: " + e.getMessage());
                  if (log.isDebugEnabled()) {
                     log.debug("Failed to join Pod Federation against remote server: " +
                        joinRemoteServerAddr, e);
                  }
                  // The failure message carries both the remote address and the error text.
                  Message message = new Message(MessageId.POD_FEDERATION_JOIN_FAILURE);
                  message.put(MessageAttribute.REMOTE_SERVER_ADDRESS, joinRemoteServerAddr);
                  message.put(MessageAttribute.ERROR_TEXT, e.getMessage());
                  result = ViewAPITaskUtils.createResult(ResultCode.ERROR,
                        message);
               }
               finally {
                  // Marks the work done on both success and failure so that polling can move on.
                  wsAdminWorkDone = true;
                  joinProfilingMssg.finishAndLog(profileLog);
               }
            }
         }.start();
      }

      /**
       * Runs unjoin in a new thread. Unlike init and join, the profiling object name is the
       * federation id read before the unjoin starts.
       */
      private void doUnjoin() {
         new Thread() {
            public void run() {
               ProfilingLog.Message unjoinProfilingMssg = ProfilingLog.beginMessage(
                     ProfileUtil.getOperationName(serviceName, operationType.viewApiName),
                     ProfileUtil.getObjectType(serviceName, ProfileUtil.ObjectSubType.ID),
                     FederationUtil.getPodFederationId());
               try {
                  // Unjoin's directory cleanup has already been done by the controller's unjoin
                  // method before this task was created.
                  AdminUtils.LinkedModeViewOperation.unjoin();
                  result = ViewAPITaskUtils
                        .createResult(ResultCode.OK, MessageId.POD_FEDERATION_UNJOIN_SUCCESS);
               }
               catch (AdminException e) {
                  log.error("Failed to unjoin PodFederation.  Message: " + e.getMessage());
                  if (log.isDebugEnabled()) {
                     log.debug("Failed to unjoin PodFederation.", e);
                  }
                  Message message = new Message(MessageId.POD_FEDERATION_UNJOIN_FAILURE);
                  message.put(MessageAttribute.ERROR_TEXT, e.getMessage());
                  result = ViewAPITaskUtils.createResult(ResultCode.ERROR,
                        message);
               }
               finally {
                  // Marks the work done so handleProgress can check the result and wait for the
                  // uninitialized-and-synced state.
                  wsAdminWorkDone = true;
                  unjoinProfilingMssg.finishAndLog(profileLog);
               }
            }
         }.start();
      }
   }

}
