/*
 * Declares how stored framework tasks are read into the task info fields the API exposes. Most
 * attributes pair a TaskAttrDefn, which pulls a raw value from a Task (public variables, state,
 * progress or result), with an AttrDefn registered under the matching TaskInfo field name. The
 * message attributes are instead derived from the result values map through transforms.
 * TASK_DEFINITION gathers the exposed attributes and binds them to the task object store.
 * TaskManager and TaskQueryHandler use it both to open that store and to fill TaskInfo objects.
 */
package com.solbevo.vdi.vlsi.server.task;

import com.solbevo.vdi.common.taskframework.Progress;
import com.solbevo.vdi.common.taskframework.Result;
import com.solbevo.vdi.common.taskframework.Task;
import com.solbevo.vdi.common.taskframework.TaskException;
import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALEntityDefinition;
import com.solbevo.vdi.dal.task.TaskAttrDefn;
import com.solbevo.vdi.dal.task.TaskObjectStoreFactory;
import com.solbevo.vdi.dal.transform.MapEntryTransform;
import com.solbevo.vdi.dal.transform.MapFilterTransform;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.cname.vdi.task.TaskCName;
import com.solbevo.vdi.vlsi.messages.MessageAttribute;
import com.solbevo.vdi.vlsi.server.util.transform.MapEntryArrayTransform;

import java.util.Map;

public class TaskEntityDefinition {

   /**
    * Holds only static definitions and is never instantiated.
    */
   private TaskEntityDefinition() {
   }

   /**
    * Supplies the field names the AttrDefns register under; it is declared first so it is
    * initialized before the fields below use it.
    */
   private static final TaskCName.TaskInfoCName TASK_INFO_NAME = new TaskCName.TaskInfoCName();
   public static final TaskAttrDefn<String> TAD_KIND =
         new TaskAttrDefn<String>() {
            @Override
            public String getFromTask(Task task) throws TaskException {
               return task.getPublicVar("TASK_KIND");
            }
         };
   public static final AttrDefn<String> AD_KIND =
         new AttrDefn<String>(TASK_INFO_NAME.taskType.cname(), TAD_KIND);

   public static final TaskAttrDefn<String> TAD_CATEGORY =
         new TaskAttrDefn<String>() {
            @Override
            public String getFromTask(Task task) throws TaskException {
               return task.getPublicVar("TASK_CATEGORY");
            }
         };
   public static final AttrDefn<String> AD_CATEGORY =
         new AttrDefn<String>(TASK_INFO_NAME.taskCategory.cname(), TAD_CATEGORY);

   /**
    * Boolean.parseBoolean yields false for null or for any text other than "true" ignoring case,
    * so a task without TASK_CANCELLABLE reads as not cancellable and TaskManager.cancel rejects
    * it.
    */
   public static final TaskAttrDefn<Boolean> TAD_CANCELLABLE =
         new TaskAttrDefn<Boolean>() {
            @Override
            public Boolean getFromTask(Task task) throws TaskException {
               return Boolean.parseBoolean(task.getPublicVar("TASK_CANCELLABLE"));
            }
         };
   public static final AttrDefn<Boolean> AD_CANCELLABLE =
         new AttrDefn<Boolean>(TASK_INFO_NAME.cancellable.cname(), TAD_CANCELLABLE);

   /**
    * Maps each framework state to the API state string; both quiesced states collapse to PAUSED,
    * and an unknown state throws IllegalStateException, which fails the whole read.
    */
   public static final TaskAttrDefn<String> TAD_STATE =
         new TaskAttrDefn<String>() {
            @Override
            public String getFromTask(Task task) throws TaskException {
               final Task.State state = task.getState();
               switch (state) {
                  case OFF_EXECUTOR:
                     // For Executor based Tasks, "OFF_EXECUTOR" means the task
                     // is "Waiting for Executor"
                     return "WAITING";
                  case ON_EXECUTOR:
                     return "RUNNING";
                  case CANCELLED:
                     return "CANCELLED";
                  case QUIESCED_ON_EXECUTOR:
                  case QUIESCED_OFF_EXECUTOR:
                     return "PAUSED";
                  case FAILED:
                     return "FAILED";
                  case FINISHED:
                     return "COMPLETED";
                  default:
                     throw new IllegalStateException("Unrecognized state: " + state);
               }
            }
         };
   public static final AttrDefn<String> AD_STATE =
         new AttrDefn<String>(TASK_INFO_NAME.state.cname(), TAD_STATE);

   public static final TaskAttrDefn<Integer> TAD_PERCENT_COMPLETE =
         new TaskAttrDefn<Integer>() {
            @Override
            public Integer getFromTask(Task task) throws TaskException {
               final Progress progress = task.getProgress();
               final int percentComplete = progress.getPercentageComplete();
               // A progress of -1 is reported as 0; for example -1 gives 0 while 40 stays 40.
               return percentComplete == -1 ? 0 : percentComplete;
            }
         };
   public static final AttrDefn<Integer> AD_PERCENT_COMPLETE =
         new AttrDefn<Integer>(TASK_INFO_NAME.percentageComplete.cname(), TAD_PERCENT_COMPLETE);

   /**
    * Translates the framework result code into the API wording, so OK becomes SUCCESS and WARNING
    * becomes WARN; any other code throws and fails the read.
    */
   public static final TaskAttrDefn<String> TAD_RESULT_CODE =
         new TaskAttrDefn<String>() {
            @Override
            public String getFromTask(Task task) throws TaskException {
               final Result.ResultCode resultCode = task.getResult().getResultCode();
               switch (resultCode) {
                  case OK:
                     return "SUCCESS";
                  case WARNING:
                     return "WARN";
                  case ERROR:
                     return "ERROR";
                  default:
                     throw new IllegalStateException("Unrecognized result code: " + resultCode);
               }
            }
         };
   public static final AttrDefn<String> AD_RESULT_CODE =
         new AttrDefn<String>(TASK_INFO_NAME.result.resultCode.cname(), TAD_RESULT_CODE);

   public static final TaskAttrDefn<String> TAD_RESULT_MESSAGE =
         new TaskAttrDefn<String>() {
            @Override
            public String getFromTask(Task task) throws TaskException {
               return task.getResult().getResultMessage();
            }
         };
   public static final AttrDefn<String> AD_RESULT_MESSAGE =
         new AttrDefn<String>(TASK_INFO_NAME.result.message.cname(), TAD_RESULT_MESSAGE);

   public static final TaskAttrDefn<Map<String, String>> TAD_RESULT_VALUES =
         new TaskAttrDefn<Map<String, String>>() {
            @Override
            public Map<String, String> getFromTask(Task task) throws TaskException {
               return task.getResult().getResultValues();
            }
         };
   /**
    * Registered under a literal name rather than a TaskInfo field and left out of
    * TASK_DEFINITION's list; it serves only as the source for the derived message attributes
    * below.
    */
   public static final AttrDefn<Map<String, String>> AD_RESULT_VALUES_MAP =
         new AttrDefn<Map<String, String>>("$resultValuesMap", TAD_RESULT_VALUES);

   /**
    * The message id is the "MESSAGE_ID" entry of the result values map, read through
    * MapEntryTransform.
    */
   public static final AttrDefn<String> AD_RESULT_MESSAGEID =
         new AttrDefn<String>(TASK_INFO_NAME.result.messageId.cname(),
               new MapEntryTransform<String>(AD_RESULT_VALUES_MAP, "MESSAGE_ID"));

   /**
    * Narrows the result values map using the MessageAttribute values, giving the intermediate map
    * that the messageValues field is built from.
    */
   public static final AttrDefn<Map<String, String>> AD_MESSAGE_VALUES_MAP =
         new AttrDefn<Map<String, String>>("$messageValuesMap",
               new MapFilterTransform<String, String>(AD_RESULT_VALUES_MAP, MessageAttribute
                     .values()));

   /**
    * Converts the filtered map into a MapEntry array for the messageValues field.
    */
   public static final AttrDefn<MapEntry[]> AD_RESULT_MESSAGEVALUES =
         new AttrDefn<MapEntry[]>(TASK_INFO_NAME.result.messageValues.cname(),
               new MapEntryArrayTransform<String>(AD_MESSAGE_VALUES_MAP));

   /**
    * The attributes listed here are the ones a read fills into TaskInfo; the two "$" maps are not
    * listed and feed only the derived attributes.
    */
   public static final DALEntityDefinition TASK_DEFINITION =
         new DALEntityDefinition(new TaskObjectStoreFactory(), new AttrDefn<?>[] {
            AD_KIND,
            AD_CANCELLABLE,
            AD_STATE,
            AD_CATEGORY,
            AD_PERCENT_COMPLETE,
            AD_RESULT_CODE,
            AD_RESULT_MESSAGE,
            AD_RESULT_MESSAGEID,
            AD_RESULT_MESSAGEVALUES });

}
