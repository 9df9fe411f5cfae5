package com.vmware.vdi.vlsi.server.task;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.transform.MapTransform;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopTaskId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementTagId;
import com.vmware.vdi.vlsi.binding.vdi.task.DesktopTask;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementStream;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementTag;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.DesktopTaskIdX;
import com.vmware.vdi.vlsi.server.resources.DesktopManager;
import com.vmware.vdi.vlsi.server.resources.MachineEntityDefinition;
import com.vmware.vdi.vlsi.server.resources.MachineEntityDefinitionUtil;
import com.vmware.vdi.vlsi.server.resources.PersistentDiskEntityDefinition;
import com.vmware.vdi.vlsi.server.resources.ViewComposerOperationEntityDefinition;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.utils.imagemanagement.ImageManagementStreamManager;
import com.vmware.vdi.vlsi.server.utils.imagemanagement.ImageManagementTagManager;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DesktopTaskManager {
   private ViewAPIContext apiCtx = null;
   private static final Logger log = Logger.getLogger(DesktopManager.class);
   /**
    * These templates go through MessageFormat, where a single quote starts quoted text. An
    * apostrophe added to a message must be doubled, or the placeholders after it are not
    * substituted. Numeric arguments get the locale's grouping, e.g. 1234 prints as "1,234".
    */
   private static String REBALANCE_MSG =
         "Rebalancing the storage for {0} virtual machine(s). "
               + "This task will force affected users off the system at {1} so that the update can be performed.";
   private static String REFRESH_MSG =
         "Refreshing {0} user(s) to their base OS image. "
               + "This task will force affected users off the system at {1} so that the update can be performed.";
   private static String RESYNC_MSG =
         "Changing {0} user(s) to image \"{1}\". "
               + "This task will force affected users off the system at {2} so that the update can be performed.";
   private static String ATTACH_UDD_MSG =
         "Attaching persistent disk {0} to the virtual machine {1} at {2}.";
   private static String DETACH_UDD_MSG =
         "Detaching persistent disk {0} from the virtual machine {1}. "
               + "This task will force affected users off the system at {2}.";
   private static String REPLACE_UDD_MSG =
         "Replacing primary persistent disk on the virtual machine {0} with the disk {1}. "
               + "This task will force affected users off the system at {2}.";
   private static String PUSH_MSG =
         "Changing {0} user(s) to image \"{1}\". "
               + "This task will force affected users off the system at {2} so that the update can be performed.";
   private static String REBALANCE_NEXTLOGOFF_MSG =
         "Rebalancing the storage for {0} virtual machine(s). This task will start at {1} "
               + "and will wait for users to log off before the rebalance operation is started.";
   private static String REFRESH_NEXTLOGOFF_MSG =
         "Refreshing {0} user(s) to their base OS image. This task will start at {1} "
               + "and will wait for users to log off before the refresh operation is started.";
   private static String RESYNC_NEXTLOGOFF_MSG =
         "Changing {0} user(s) to image \"{1}\". This task will start at {2} "
               + "and will wait for users to log off before the recompose operation is started.";
   private static String PUSH_NEXTLOGOFF_MSG =
         "Changing {0} user(s) to image \"{1}\". This task will start at {2} "
               + "and will wait for users to log off before the push operation is started.";
   private static String CANCELLING_MSG = "(cancelled)";
   private static String HALTED_MSG = "(halted due to error on virtual machine {0})";

   private final DALObjectStore desktopTaskDataStore;
   private final DALObjectStore persistentDiskDataStore;

   /**
    * Machine states as stored on the operation entry. Only READY, CUSTOMIZING, ERROR and
    * MAINTENANCE affect cancel eligibility.
    */
   private enum VMSTATES {
      UNDEFINED, PRE_PROVISIONED, CLONING, CLONINGERROR, CUSTOMIZING, READY, DELETING, MAINTENANCE, ERROR, LOGOUT;

      public static VMSTATES fromString(String vmState) {
         // Exact, case-sensitive match on the constant name. Null or an unknown string gives
         // UNDEFINED.
         if (vmState != null) {
            for (VMSTATES e : VMSTATES.values()) {
               if (e.name().equals(vmState)) {
                  return e;
               }
            }
         }
         return UNDEFINED;
      }
   }

   /**
    * Operations that performDesktopTask applies to every eligible machine of a task.
    */
   private enum OPERATIONTYPE {
      CANCEL, RESUME, PAUSE;
   }

   // VM states in which a task can be cancelled
   private static final Set<String> validCancelStates = Util.asCaseInsensitiveSet(VMSTATES.READY.toString(),
                                                                                  VMSTATES.CUSTOMIZING.toString(),
                                                                                  VMSTATES.ERROR.toString());

   public DesktopTaskManager(ViewAPIContext apiCtx) {
      super();
      this.apiCtx = apiCtx;
      // Both stores are taken from the caller's DAL context once, at construction.
      desktopTaskDataStore = ViewComposerOperationEntityDefinition.VIEW_COMPOSER_OPERATION_ENTITY.getObjectStore(apiCtx.getDALContext());
      persistentDiskDataStore = PersistentDiskEntityDefinition.PERSISTENT_DISK_INFO_ENTITY.getObjectStore(apiCtx.getDALContext());
   }

   /**
    * Cancel the desktop vms undergoing the desktop task specified by given
    * id
    *
    * @param id
    *           id of the task to be cancelled
    */
   public void cancel(DesktopTaskId id) {
      performDesktopTask(id, OPERATIONTYPE.CANCEL, null);
   }

   /**
    * Pause the desktop vms undergoing the desktop task specified by given
    * id
    *
    * @param id
    *           id of the task to be paused
    */
   public void pause(DesktopTaskId id) {
      performDesktopTask(id, OPERATIONTYPE.PAUSE, null);
   }

   /**
    * Resume the desktop vms undergoing the desktop task specified by given
    * id
    *
    * @param id
    *           id of the task to be resumed
    */
   public void resume(DesktopTaskId id,
                      DesktopTask.ResumeTaskSpec spec) {
      performDesktopTask(id, OPERATIONTYPE.RESUME, spec);
   }

   /**
    * Return the list of tasks for current desktop pool
    *
    * @param id
    *           id of the desktop pool
    * @return An array of {@code DesktopTaskInfo}
    */
   public DesktopTask.DesktopTaskInfo[] list(DesktopId id) {
      DesktopIdX idX = new DesktopIdX(id);
      String poolCn = idX.getInternalId();
      PermissionUtil.enforceEntityPrivilege(apiCtx,
                                            idX,
                                            AdminPrivilege.POOL_VIEW,
                                            "Insufficient privilege to list desktop tasks");

      String poolDN = LocalLDAPObjectStoreFactories.POOL.getDN(poolCn);
      if (log.isDebugEnabled()) {
         log.debug("List tasks on pool: " + poolDN);
      }
      AttrFilter serverGroupFilter = AttrFilter.EqualsIgnoreCase(ViewComposerOperationEntityDefinition.SERVER_GROUP_DN,
                                                                 poolDN);

      Map<String, DesktopTask.DesktopTaskInfo> taskIdToTask = new HashMap<>();

      try (DALObjectStore.DALPagedResult results = desktopTaskDataStore.filter(serverGroupFilter);) {
         // Parse the machine objects from the results from DAL layer
         for (DALObjectStore.DALPartialObject machinePO : results) {
            String operationId = machinePO.get(ViewComposerOperationEntityDefinition.OPERATION_ID);
            // Check if operation ID is not empty
            if (StringUtils.isBlank(operationId)) {
               // Entries with a blank operation id belong to no task and are skipped.
               continue;
            }

            // Each machine entry carries the operation id of its task. Several entries with the
            // same id merge into one DesktopTaskInfo whose counters sum over them.
            if (taskIdToTask.containsKey(operationId)) {
               // if operation id already exists, then its contributed by
               // another machine and we need to update task information
               // accordingly
               DesktopTask.DesktopTaskInfo taskInfo = taskIdToTask.get(operationId);
               updateTaskInfo(taskInfo, machinePO);
            } else {
               // create a new taskInfo
               DesktopTask.DesktopTaskInfo taskInfo = poToTaskInfo(machinePO, poolCn);
               taskIdToTask.put(operationId, taskInfo);
            }
         }
      }

      // The order follows HashMap iteration and is not defined. A pool with no tasks gives an
      // empty array.
      List<DesktopTask.DesktopTaskInfo> taskList = new ArrayList<>(taskIdToTask.values());
      DesktopTask.DesktopTaskInfo[] result = new DesktopTask.DesktopTaskInfo[taskList.size()];
      result = taskList.toArray(result);
      return result;
   }

   /**
    * Return the specified task
    *
    * @param id
    *           id of the task to be fetched
    * @return {@code DesktopTaskInfo}
    */
   public DesktopTask.DesktopTaskInfo get(DesktopTaskId id) {
      DesktopTaskIdX idX = new DesktopTaskIdX(id);
      // Get the parent desktop of the task to be fetched to check for
      // permissions
      DesktopIdX desktopId = idX.getDesktopId();
      PermissionUtil.enforceEntityPrivilege(apiCtx,
                                            desktopId,
                                            AdminPrivilege.POOL_VIEW,
                                            "Insufficient privilege to fetch desktop task");
      String operationId = idX.getInternalId();
      String taskId = idX.getInternalId();
      String poolCN = idX.getDesktopId().getInternalId();
      String poolDN = LocalLDAPObjectStoreFactories.POOL.getDN(poolCN);

      AttrFilter taskIdFilter = AttrFilter.EqualsIgnoreCase(ViewComposerOperationEntityDefinition.OPERATION_ID,
                                                            operationId);
      AttrFilter serverGroupFilter = AttrFilter.EqualsIgnoreCase(ViewComposerOperationEntityDefinition.SERVER_GROUP_DN,
                                                                 poolDN);
      AttrFilter andFilter = AttrFilter.And(taskIdFilter, serverGroupFilter);

      DesktopTask.DesktopTaskInfo taskInfo = null;

      try (DALObjectStore.DALPagedResult results = desktopTaskDataStore.filter(andFilter);) {
         // if results or results.hasMore returns false then Task does not
         // exits
         if ((results == null) || (!results.hasMore())) {
            if (log.isDebugEnabled()) {
               log.debug("No task exists with taskID: " + idX.getInternalId() + " on pool: " + poolDN);
            }
            // An empty result is reported as an unexpected fault, not as entity-not-found.
            throw FaultUtil.createUnexpectedFault("Could not find the desktop task with task id: ",
                                                  taskId);
         }

         // Parse the machine objects to update the task info
         for (DALObjectStore.DALPartialObject machinePO : results) {
            // Merges the same way as list(): the first machine creates the task info and each
            // later one adds to its counters.
            if (taskInfo == null) {
               // create a new taskInfo
               taskInfo = poToTaskInfo(machinePO, poolCN);
            } else {
               // update existing task info
               updateTaskInfo(taskInfo, machinePO);
            }
         }
      }
      if (log.isDebugEnabled()) {
         log.debug("Task found with taskID: " + idX.getInternalId() + " on pool: " + poolDN);
      }
      return taskInfo;
   }

   /**
    * Return the DesktopTaskInfo corresponding to the given View Composer
    * operation object
    *
    * @param machinePO
    *           {@link DALPartialObject} representing Machine object of the VM
    *           in the parent desktop
    * @param poolCn
    *           CN of the parent desktop pool
    * @return DesktoptaskInfo
    */
   private DesktopTask.DesktopTaskInfo poToTaskInfo(DALObjectStore.DALPartialObject machinePO,
                                                    String poolCn) {
      DesktopTask.DesktopTaskInfo taskInfo = new DesktopTask.DesktopTaskInfo();
      // set TaskID
      String operationId = machinePO.get(ViewComposerOperationEntityDefinition.OPERATION_ID);
      DesktopTaskIdX id = new DesktopTaskIdX(poolCn, operationId);
      taskInfo.setId(id);

      // get task data from machinePO
      DesktopTask.DesktopTaskData taskData = new DesktopTask.DesktopTaskData();

      // Every counter starts at 0 and exactly one is then set to 1. For a merged task the four
      // counters therefore always add up to the number of machine entries seen. Example: entries
      // with statuses "scheduled", "fault" and "holding" give remaining 1, errors 1, halted 1 and
      // cancelled 0.
      taskData.setCancelled(0);
      taskData.setErrors(0);
      taskData.setHalted(0);
      taskData.setRemaining(0);

      MapTransform<String, String> operationMap = MachineEntityDefinitionUtil.populatePendingOperationTransform(ViewComposerOperationEntityDefinition.PENDING_OPERATION);
      String pendingOp = operationMap.get(machinePO.get(ViewComposerOperationEntityDefinition.PENDING_OPERATION));
      // set other details
      Calendar cal = Calendar.getInstance();
      // A scheduled time is required here, because Calendar.setTime throws on null.
      Date scheduleTime = machinePO.get(ViewComposerOperationEntityDefinition.SCHEDULED_TIME);
      cal.setTime(scheduleTime);
      taskData.setTaskType(pendingOp);
      taskData.setScheduleTime(cal);

      String operationStatus = machinePO.get(ViewComposerOperationEntityDefinition.OPERATION_STATUS);
      // Any status other than these three, including "scheduled" and null, counts as remaining.
      // updateTaskInfo uses the same mapping and must stay in step with it.
      if ("cancelling".equals(operationStatus)) {
         taskData.cancelled = 1;
      } else if ("fault".equals(operationStatus)) {
         taskData.errors = 1;
      } else if ("holding".equals(operationStatus)) {
         taskData.halted = 1;
      } else {
         taskData.remaining = 1;
      }

      taskData.setDescription(getDescription(machinePO, taskData));
      taskInfo.setData(taskData);
      return taskInfo;
   }

   /**
    * Udpate the given taskInfo object with data from the given machinePO
    *
    * @param taskInfo
    *           existing taskInfo to be updated
    * @param machinePO
    *           {@link DALPartialObject} representing the machine object
    */
   private void updateTaskInfo(DesktopTask.DesktopTaskInfo taskInfo,
                               DALObjectStore.DALPartialObject machinePO) {
      String operationStatus = machinePO.get(ViewComposerOperationEntityDefinition.OPERATION_STATUS);

      // Update the task information
      // get the existing taskData
      DesktopTask.DesktopTaskData taskData = taskInfo.getData();
      // update information
      if ("cancelling".equals(operationStatus)) {
         taskData.cancelled++;
      } else if ("fault".equals(operationStatus)) {
         taskData.errors++;
      } else if ("holding".equals(operationStatus)) {
         taskData.halted++;
      } else {
         taskData.remaining++;
      }

      // The description is rebuilt after every merged machine. The final text carries the counts
      // of all machines, but the policy, display name and image text come from the last machine
      // merged. Task type and schedule time stay those of the first.
      taskData.setDescription(getDescription(machinePO, taskData));
   }

   /**
    * Check whether the given machine is valid for performing cancel operation
    * on machine. This is used to filter out the vm shich are not valid to be
    * cancelled.
    *
    * @param machinePO
    *           {@link DALPartialObject} containing the machine information
    * @return whether given machine can be cancelled
    *         <ul>
    *         <li><b>true</b> - if vm can be cancelled</li>
    *         <li><b>false</b> - if vm can not be cancelled</li>
    *         </ul>
    */
   private boolean isVmValidForCancel(DALObjectStore.DALPartialObject machinePO) {
      // check if the machine has a pending operation or not
      String pendingOp = machinePO.get(ViewComposerOperationEntityDefinition.PENDING_OPERATION);
      // A machine with no pending operation can never be cancelled. Otherwise READY, CUSTOMIZING
      // and ERROR allow cancel in any operation status, while MAINTENANCE allows it only while the
      // status is "scheduled".
      if (pendingOp == null) {
         return false;
      }
      String vmState = machinePO.get(ViewComposerOperationEntityDefinition.VM_STATE);
      String operationStatus = machinePO.get(ViewComposerOperationEntityDefinition.OPERATION_STATUS);
      if (validCancelStates.contains(vmState)) {
         return true;
      }

      // check for maintenance vm state
      if (VMSTATES.MAINTENANCE.equals(VMSTATES.fromString(vmState))) {
         // check for scheduled status
         if ("scheduled".equals(operationStatus)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Check whether the given machine is valid for performing resume operation
    * on machine. This is used to filter out the vm shich are not valid to be
    * resumed.
    *
    * @param machinePO
    *           {@link DALPartialObject} containing the machine information
    * @param retryFailedVms
    *           whether to reattempt the failed vms or ignore them
    * @return whether given machine can be resumed
    *         <ul>
    *         <li><b>true</b> - if vm can be resumed</li>
    *         <li><b>false</b> - if vm can not be resumed</li>
    *         </ul>
    */
   private boolean isVmValidForResume(DALObjectStore.DALPartialObject machinePO,
                                      boolean retryFailedVms) {
      // check if the machine has an operation id or not
      if (machinePO.get(ViewComposerOperationEntityDefinition.OPERATION_ID) == null) {
         return false;
      }
      // "holding" machines can always be resumed, while "fault" machines can be resumed only when
      // retryFailedVms is set. Entries without an operation id were excluded above.
      String operationStatus = machinePO.get(ViewComposerOperationEntityDefinition.OPERATION_STATUS);
      if ("holding".equals(operationStatus)) {
         return true;
      }

      // if retryFailedVms is given as true then we need to retry the failed
      // vms
      if (retryFailedVms) {
         if ("fault".equals(machinePO.get(ViewComposerOperationEntityDefinition.OPERATION_STATUS))) {
            return true;
         }
      }

      return false;
   }

   /**
    * Check whether the prospective vm is valid for performing pause/hold
    * operation on it.
    *
    * @param po
    *           {@link DALPartialObject} of the given machine to be checked
    * @return <b>true</b> if the operation status of the vm is scheduled,
    *         <b>false</b> otherwise
    */
   private boolean isVmValidForHold(DALObjectStore.DALPartialObject po) {
      // Only machines whose status is still "scheduled" can be paused. Any other status is left
      // unchanged.
      String operationStatus = po.get(ViewComposerOperationEntityDefinition.OPERATION_STATUS);

      if ("scheduled".equals(operationStatus)) {
         return true;
      }
      return false;
   }

   /**
    * Handler method for various task related operations. Task for this desktop
    * and their associated VMs are updated based on the task type
    *
    * @param id
    *           id of the task on which operation to be performed
    * @param taskType
    *           type of the task to be performed e.g., "Cancel", "Pause",
    *           "Resume"
    * @param spec
    *           specification of the task to be executed. Used only for
    *           {@code Resume} operation
    */
   private void performDesktopTask(DesktopTaskId id,
                                   OPERATIONTYPE taskType,
                                   DesktopTask.ResumeTaskSpec spec) {
      try {

         DesktopTaskIdX idX = new DesktopTaskIdX(id);
         DesktopIdX desktopId = idX.getDesktopId();
         // This pool-level check runs before the task is looked up. enforcePrivilege below checks
         // again, based on the pending operation.
         PermissionUtil.enforceAtLeastOneEntityPrivilege(apiCtx,
                                                         desktopId,
                                                         Arrays.asList(new AdminPrivilege[] { AdminPrivilege.POOL_SVI_IMAGE_MANAGEMENT }),
                                                         "Insufficient privilege to " + taskType
                                                               + " desktop task");
         String taskId = idX.getInternalId();
         String poolCN = idX.getDesktopId().getInternalId();
         String poolDN = LocalLDAPObjectStoreFactories.POOL.getDN(poolCN);
         if (log.isDebugEnabled()) {
            log.debug("Initiating " + taskType + " task operation with taskID: " + taskId + " on pool: "
                  + poolDN);
         }

         // Defaults apply when a resume spec or either of its fields is absent: failed machines
         // are not retried and the task stops on error.
         boolean retryFailedVms = false;
         boolean stopOnError = true;

         // Filter to be used while querying machines
         AttrFilter taskIdFilter = AttrFilter.EqualsIgnoreCase(ViewComposerOperationEntityDefinition.OPERATION_ID,
                                                               taskId);
         AttrFilter serverGroupFilter = AttrFilter.EqualsIgnoreCase(ViewComposerOperationEntityDefinition.SERVER_GROUP_DN,
                                                                    poolDN);
         AttrFilter andFilter = AttrFilter.And(taskIdFilter, serverGroupFilter);

         // Task id and pool DN must both match, case-insensitively, so a task id is found only
         // under the pool named in the id.
         try (DALObjectStore.DALPagedResult results = desktopTaskDataStore.filter(andFilter);) {
            // if results or results.hasMore returns false then Task does not
            // exits
            if ((results == null) || (!results.hasMore())) {
               if (log.isDebugEnabled()) {
                  log.debug(taskType + " task operation failed. No task exists with taskID: " + taskId
                        + " on pool: " + poolDN);
               }
               throw FaultUtil.createUnexpectedFault("Unable to " + taskType
                                                           + " desktop task. Could not find the desktop task with task id: ",
                                                     taskId);
            }

            boolean hasPermission = false;

            // loop through all the machines of a task to perform the required
            // operation on them
            for (DALObjectStore.DALPartialObject machinePO : results) {
               // The per-operation privilege is checked only once, against the first machine of
               // the task. It runs before any machine is written, so a refused call writes
               // nothing.
               if (!hasPermission) {
                  enforcePrivilege(taskType, desktopId, machinePO);
                  hasPermission = true;
               }

               boolean isOperationAllowed = false;
               String newTaskStatus = null;
               switch (taskType) {
                  case CANCEL:
                     isOperationAllowed = isVmValidForCancel(machinePO);
                     newTaskStatus = "cancelling";
                     break;
                  case RESUME:
                     // For retry operation retry failed vms
                     if (spec != null) {
                        if (spec.retryFailedVMs != null) {
                           retryFailedVms = spec.retryFailedVMs.booleanValue();
                        }

                        if (spec.stopOnError != null) {
                           stopOnError = spec.stopOnError.booleanValue();
                        }
                     }

                     isOperationAllowed = isVmValidForResume(machinePO, retryFailedVms);
                     newTaskStatus = "scheduled";
                     break;
                  case PAUSE:
                     isOperationAllowed = isVmValidForHold(machinePO);
                     newTaskStatus = "holding";
                     break;
                  default:
                     // No-op
               }

               // Machines not in a state the operation applies to are skipped without error, so a
               // call can succeed while writing nothing. Each eligible machine is written by its
               // own call, so a failure part-way leaves earlier machines with their new status.
               if (isOperationAllowed) {
                  // Built from the object id alone and given only the attributes set below before
                  // it is written.
                  DALObjectStore.DALPartialObject updatePO = desktopTaskDataStore.createPartialObject(machinePO.getObjectId());
                  updatePO.set(ViewComposerOperationEntityDefinition.OPERATION_STATUS, newTaskStatus);

                  if (taskType == OPERATIONTYPE.RESUME) {
                     // Writes the stored operation flags back with the value just read, together
                     // with the new status and the stop-on-error choice.
                     updatePO.set(ViewComposerOperationEntityDefinition.OPERATION_FLAGS_STORED,
                                  machinePO.get(ViewComposerOperationEntityDefinition.OPERATION_FLAGS_STORED));
                     updatePO.set(ViewComposerOperationEntityDefinition.STOP_ON_ERROR, stopOnError);
                  }

                  // update the final state of the entity in the DB
                  updatePO.write();

                  if (log.isDebugEnabled()) {
                     log.debug(taskType + " task with taskID: " + taskId + " performed on Machine: "
                           + machinePO.get(ViewComposerOperationEntityDefinition.DISPLAY_NAME));
                  }
               }
            }
         }
      } catch (ObjectNotFound e) {
         // ObjectNotFound raised anywhere in the body is reported as the desktop task not being
         // found.
         throw FaultUtil.createEntityNotFound(id, "Unable to find desktop task.");
      }
   }

   /**
    * Unescape a vCenter entity name which has been escaped for LDAP
    *
    * @param escapedName
    *           name to unescape
    * @return unescaped name
    */
   public static String unescapeVCEntityName(String escapedName) {
      // Only the lowercase escapes %2f, %5c and %25 are decoded, so "%2F" is left as it is.
      // escapedName must not be null, since replaceAll is called on it directly.
      String unescapedName = escapedName;
      unescapedName = unescapedName.replaceAll("%2f", "/");
      // The third argument is regex replacement text, in which a backslash must itself be escaped.
      // "\\\\" in source therefore yields a single backslash in the result.
      unescapedName = unescapedName.replaceAll("%5c", "\\\\");
      // Runs after the two replacements above so that an escaped percent sign is decoded only
      // once. "a%252fb" becomes "a%2fb". Doing this step first would turn it into "a/b".
      unescapedName = unescapedName.replaceAll("%25", "%");
      return unescapedName;
   }

   /**
    * Checks whether canceling a desktop task is pending.
    *
    * @param taskData
    *           the {@code DesktopTaskData} associated with the desktop task
    * @return <b>true</b> if cancelling a task is pending, <b>false</b>
    *         otherwise
    */
   public boolean isCancelPending(DesktopTask.DesktopTaskData taskData) {
      int vmCount = taskData.getCancelled() + taskData.getErrors() + taskData.getHalted() + taskData.getRemaining();
      int cancelledCount = taskData.getCancelled();
      // True only when every counted machine is cancelling. Cancelled 2 of 2 gives true, 2 of 3
      // gives false, and a task with all counters at 0 gives false.
      if (cancelledCount > 0 && cancelledCount == vmCount) {
         return true;
      }

      return false;
   }

   /**
    * Checks whether desktop task is halted.
    *
    * @param taskData
    *           the {@code DesktopTaskData} associated with the desktop task
    * @return <b>true</b> if the task is halted, <b>false</b> otherwise
    */
   public boolean isHalted(DesktopTask.DesktopTaskData taskData) {
      // A task counts as halted only when it has both a holding machine and at least one machine
      // with errors. Halted 1 with errors 0 returns false.
      if (taskData.getHalted() > 0) {
         return isFaulted(taskData);
      }
      return false;
   }

   /**
    * Checks whether desktop task is faulted.
    *
    * @param taskData
    *           the {@code DesktopTaskData} associated with the desktop task
    * @return <b>true</b> if the task is faulted, <b>false</b> otherwise
    */
   public boolean isFaulted(DesktopTask.DesktopTaskData taskData) {
      // A single machine with errors makes the whole task faulted.
      if (taskData.getErrors() > 0) {
         return true;
      }
      return false;
   }

   /**
    * Gets the description of the desktop task.
    *
    * @param machinePO
    *           {@link DALPartialObject} representing the machine object
    * @param taskData
    *           {@code DesktopTaskData} object that has been populated to this
    *           point
    * @return string description of the desktop task
    */
   private String getDescription(DALObjectStore.DALPartialObject machinePO,
                                 DesktopTask.DesktopTaskData taskData) {
      String description = "";
      String operation = machinePO.get(ViewComposerOperationEntityDefinition.PENDING_OPERATION);
      String policy = null;
      String vmDisplayName = null;
      String pendingParentVmPath = null;
      String pendingSnapshotPath = null;
      String pendingImageAndSnapshot = null;
      String pendingIMStreamAndTag = null;
      String date = "";
      DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
      Date scheduleTime = machinePO.get(ViewComposerOperationEntityDefinition.SCHEDULED_TIME);
      // With no schedule time, the date placeholder is filled with an empty string.
      if (scheduleTime != null) {
         date = df.format(scheduleTime);
      }

      policy = machinePO.get(ViewComposerOperationEntityDefinition.PENDING_OPERATION_POLICY_STORED);
      vmDisplayName = machinePO.get(ViewComposerOperationEntityDefinition.DISPLAY_NAME);
      vmDisplayName = unescapeVCEntityName(vmDisplayName);
      pendingParentVmPath = machinePO.get(ViewComposerOperationEntityDefinition.PARENT_VM_PATH);
      pendingSnapshotPath = machinePO.get(ViewComposerOperationEntityDefinition.PARENT_SNAPSHOT_PATH);
      pendingImageAndSnapshot = pendingParentVmPath + " - " + pendingSnapshotPath;
      pendingIMStreamAndTag = getPendingIMStreamAndTag(machinePO);
      // When both an Image Management stream and tag are set, their names replace the parent VM
      // and snapshot text in the messages.
      if (pendingIMStreamAndTag != null) {
         pendingImageAndSnapshot = pendingIMStreamAndTag;
      }

      // To get the shortDiskName, we get the long ID from the VM, then the disk
      // name from the disk ID
      String shortDataDiskName = null;
      String dataDiskID = null;
      Set<String> dataDiskIDs = machinePO.get(PersistentDiskEntityDefinition.VM_DATA_DISK_CNS);

      if (dataDiskIDs != null) {
         // only the first data disk is used
         for (String diskId : dataDiskIDs) {
            dataDiskID = diskId;
            break;
         }
      }

      // When there is no data disk or no disk entry, shortDataDiskName stays null and
      // MessageFormat prints it as "null".
      if (persistentDiskDataStore != null && dataDiskID != null) {

         DALObjectStore.DALPartialObject persistentDiskPo = persistentDiskDataStore.get(dataDiskID);
         if (persistentDiskPo != null) {
            shortDataDiskName = persistentDiskPo.get(PersistentDiskEntityDefinition.DATA_DISK_NAME);
         }
      }

      // For disk name, strip the trailing 42 characters from the long name
      if (shortDataDiskName != null && shortDataDiskName.length() > 42) {
         // Keeps all but the last 42 characters, so a 50-character name becomes its first 8. Names
         // of 42 characters or fewer are shown whole.
         shortDataDiskName = shortDataDiskName.substring(0, shortDataDiskName.length() - 42);
      }

      // Any policy other than "immediate", including null, takes the log-off wording. The disk
      // operations have messages only under "immediate", so under another policy their description
      // is empty apart from the suffixes below. An unrecognised operation also yields an empty
      // string.
      if ("immediate".equals(policy)) {
         if ("rebalance".equalsIgnoreCase(operation)) {
            description = MessageFormat.format(REBALANCE_MSG, taskData.getRemaining(), date);
         } else if ("refresh".equalsIgnoreCase(operation)) {
            description = MessageFormat.format(REFRESH_MSG, taskData.getRemaining(), date);
         } else if ("resync".equalsIgnoreCase(operation)) {
            description = MessageFormat.format(RESYNC_MSG, taskData.getRemaining(), pendingImageAndSnapshot, date);
         } else if ("attachUdd".equalsIgnoreCase(operation)) {
            description = MessageFormat.format(ATTACH_UDD_MSG, shortDataDiskName, vmDisplayName, date);
         } else if ("detachUdd".equalsIgnoreCase(operation)) {
            description = MessageFormat.format(DETACH_UDD_MSG, shortDataDiskName, vmDisplayName, date);
         } else if ("replaceUdd".equalsIgnoreCase(operation)) {
            description = MessageFormat.format(REPLACE_UDD_MSG, vmDisplayName, shortDataDiskName, date);
         } else if ("pushImage".equalsIgnoreCase(operation)) {
            description = MessageFormat.format(PUSH_MSG, taskData.getRemaining(), pendingImageAndSnapshot, date);
         }

      } else {
         if ("rebalance".equalsIgnoreCase(operation)) {
            description = MessageFormat.format(REBALANCE_NEXTLOGOFF_MSG, taskData.getRemaining(), date);
         } else if ("refresh".equalsIgnoreCase(operation)) {
            description = MessageFormat.format(REFRESH_NEXTLOGOFF_MSG, taskData.getRemaining(), date);
         } else if ("resync".equalsIgnoreCase(operation)) {
            description = MessageFormat.format(RESYNC_NEXTLOGOFF_MSG, taskData.getRemaining(),
                                               pendingImageAndSnapshot, date);
         } else if ("pushImage".equalsIgnoreCase(operation)) {
            description = MessageFormat.format(PUSH_NEXTLOGOFF_MSG, taskData.getRemaining(), pendingImageAndSnapshot,
                                               date);
         }
      }
      // Suffixes are appended after the main message, cancelling before halted, each preceded by "
      // - ".
      if (isCancelPending(taskData)) {
         description = description + " - ";
         description = description + MessageFormat.format(CANCELLING_MSG, "");
      }
      if (isHalted(taskData)) {
         description = description + " - ";
         description = description + MessageFormat.format(HALTED_MSG, taskData.getErrors());
      }
      return description;
   }

   /**
    * Gets the Image Management stream and tag
    *
    * @param machinePO
    *           {@link DALPartialObject} representing the machine object
    * @return string with Image Management stream name and tag name
    */
   private String getPendingIMStreamAndTag(DALObjectStore.DALPartialObject machinePO) {
      String imsName = null;
      String imtName = null;
      if (machinePO.get(MachineEntityDefinition.PENDING_IMAGE_MANAGEMENT_STREAM_ID) != null) {
         // Convert internal id to public id
         ImageManagementStreamManager imsMgr = new ImageManagementStreamManager(apiCtx);
         ImageManagementStream.ImageManagementStreamInfo imStreamInfo = imsMgr.getStream((ImageManagementStreamId) machinePO.get(MachineEntityDefinition.PENDING_IMAGE_MANAGEMENT_STREAM_ID));
         if (imStreamInfo != null) {
            imsName = imStreamInfo.base.name;
         }

         if (machinePO.get(MachineEntityDefinition.PENDING_IMAGE_MANAGEMENT_TAG_ID) != null) {
            // Convert internal id to public id
            ImageManagementTagManager imtMgr = new ImageManagementTagManager(apiCtx);
            ImageManagementTag.ImageManagementTagInfo imtInfo = imtMgr.getTag((ImageManagementTagId) machinePO.get(MachineEntityDefinition.PENDING_IMAGE_MANAGEMENT_TAG_ID));
            if (imtInfo != null) {
               imtName = imtInfo.base.name;
            }
            // Reached only when both a stream id and a tag id are present. A stream without a tag
            // falls through to null, so the caller keeps the parent VM and snapshot text.
            return imsName + " - " + imtName;
         }
      }
      return null;
   }

   /**
    * Privilege enforcement for various task related operations. Currently there
    * is one privilege:
    * <ul>
    * <li>IMAGE_MANAGEMENT - Required for Image Management operations like SVI
    * push image cancellation, pause/resume.</li>
    * </ul>
    *
    * @param taskType
    *           type of the task to be performed e.g., "Cancel", "Pause",
    *           "Resume"
    * @param desktopId
    *           the id of the desktop on which this task is performed
    * @param machinePO
    *           a {@link DALPartialObject} representing the machine object in
    *           the associated desktop
    */
   private void enforcePrivilege(OPERATIONTYPE taskType,
                                 DesktopIdX desktopId,
                                 DALObjectStore.DALPartialObject machinePO) {
      String operation = machinePO.get(ViewComposerOperationEntityDefinition.PENDING_OPERATION);

      // Both the pushImage case and the default give POOL_SVI_IMAGE_MANAGEMENT, so every pending
      // operation currently needs that privilege.
      AdminPrivilege privilege = AdminPrivilege.POOL_SVI_IMAGE_MANAGEMENT; // Default privilege
      switch (operation) {
         case "pushImage":
            privilege = AdminPrivilege.POOL_SVI_IMAGE_MANAGEMENT;
            break;
         default:
            // No-op
      }

      PermissionUtil.enforceEntityPrivilege(apiCtx,
                                            desktopId,
                                            privilege,
                                            "Insufficient privilege to " + taskType + " desktop task");
   }

   /**
    * Checks if the disk associated with the given machine is primary disk.
    *
    * @param machinePO
    *           a {@link DALPartialObject} representing the machine object in
    *           the associated desktop
    * @return <b>true</b> if the disk is of primary type, <b>false</b> otherwise
    */
   private boolean isPrimaryDisk(DALObjectStore.DALPartialObject machinePO) {
      boolean isPrimaryDisk = false;
      String dataDiskID = machinePO.get(ViewComposerOperationEntityDefinition.DATA_DISK_ID);

      if (persistentDiskDataStore != null && dataDiskID != null) {
         DALObjectStore.DALPartialObject persistentDiskPo = persistentDiskDataStore.get(dataDiskID);
         if (persistentDiskPo != null) {
            isPrimaryDisk = "PRIMARY".equals(persistentDiskPo.get(PersistentDiskEntityDefinition.USAGE));
         }
      }
      return isPrimaryDisk;
   }
}
