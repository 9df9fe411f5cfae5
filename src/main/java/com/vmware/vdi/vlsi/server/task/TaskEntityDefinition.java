/*
 * Defines how each task attribute exposed through the API is read from a task-framework Task.
 * Every TaskAttrDefn pulls or converts one raw value from the task. The matching AttrDefn binds
 * that reader to a TaskInfo attribute name. Some AttrDefns are derived instead of read: they wrap
 * the result-values map with transforms to produce the message id and message values.
 * TASK_DEFINITION groups the exposed attributes with a TaskObjectStoreFactory, and other classes
 * use it to open a DAL store over tasks.
 */
package com.vmware.vdi.vlsi.server.task;

import com.vmware.vdi.common.taskframework.Progress;
import com.vmware.vdi.common.taskframework.Result;
import com.vmware.vdi.common.taskframework.Task;
import com.vmware.vdi.common.taskframework.TaskException;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.task.TaskAttrDefn;
import com.vmware.vdi.dal.task.TaskObjectStoreFactory;
import com.vmware.vdi.dal.transform.MapEntryTransform;
import com.vmware.vdi.dal.transform.MapFilterTransform;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.cname.vdi.task.TaskCName;
import com.vmware.vdi.vlsi.messages.MessageAttribute;
import com.vmware.vdi.vlsi.server.util.transform.MapEntryArrayTransform;

import java.util.Map;

/**
 * Holds only static attribute definitions. The private constructor keeps it from being
 * instantiated.
 */
public class TaskEntityDefinition {
   
   // Can't be instantiated
   private TaskEntityDefinition() {
   }
   
   /**
    * Supplies the attribute names. Each AD_ constant takes its name from a field of this object
    * via cname().
    */
   private static final TaskCName.TaskInfoCName TASK_INFO_NAME = new TaskCName.TaskInfoCName();
      
   public static final TaskAttrDefn<String> TAD_KIND = new TaskAttrDefn<String>() {
      public String getFromTask(Task task) throws TaskException {
         return task.getPublicVar("TASK_KIND");
      }
   };
   public static final AttrDefn<String> AD_KIND = new AttrDefn<String>(TASK_INFO_NAME.taskType.cname(), TAD_KIND);
   
   
   public static final TaskAttrDefn<String> TAD_CATEGORY = new TaskAttrDefn<String>() {
      public String getFromTask(Task task) throws TaskException {
         return task.getPublicVar("TASK_CATEGORY");
      }
   };
   public static final AttrDefn<String> AD_CATEGORY = new AttrDefn<String>(TASK_INFO_NAME.taskCategory.cname(), TAD_CATEGORY);
   
   
   public static final TaskAttrDefn<Boolean> TAD_CANCELLABLE = new TaskAttrDefn<Boolean>() {
      public Boolean getFromTask(Task task) throws TaskException {
         // Boolean.parseBoolean yields true only for "true", ignoring case. A missing variable or
         // any other text therefore makes the task count as not cancellable.
         return Boolean.parseBoolean(task.getPublicVar("TASK_CANCELLABLE"));
      }
   };
   public static final AttrDefn<Boolean> AD_CANCELLABLE = new AttrDefn<Boolean>(TASK_INFO_NAME.cancellable.cname(), TAD_CANCELLABLE);
   
   
   public static final TaskAttrDefn<String> TAD_STATE = new TaskAttrDefn<String>() {
      public String getFromTask(Task task) throws TaskException {
         Task.State state = task.getState();
         
         // Maps framework states to API strings, for example ON_EXECUTOR gives "RUNNING". Both
         // quiesced states collapse to "PAUSED". Any state not listed throws
         // IllegalStateException, so adding a framework state needs a case here.
         switch (state) {
            case OFF_EXECUTOR:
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
   public static final AttrDefn<String> AD_STATE = new AttrDefn<String>(TASK_INFO_NAME.state.cname(), TAD_STATE);
   
   
   public static final TaskAttrDefn<Integer> TAD_PERCENT_COMPLETE = new TaskAttrDefn<Integer>() {
      public Integer getFromTask(Task task) throws TaskException {
         Progress progress = task.getProgress();
         // Only -1 is rewritten, to 0. Every other value, such as 40, is returned as is.
         int percentComplete = progress.getPercentageComplete();
         
         // TaskFramework might return percentComplete == -1
         return (percentComplete == -1) ? 0 : percentComplete;
      }
   };
   public static final AttrDefn<Integer> AD_PERCENT_COMPLETE = new AttrDefn<Integer>(TASK_INFO_NAME.percentageComplete.cname(), TAD_PERCENT_COMPLETE);
   
   
   public static final TaskAttrDefn<String> TAD_RESULT_CODE = new TaskAttrDefn<String>() {
      public String getFromTask(Task task) throws TaskException {
         Result.ResultCode code = task.getResult().getResultCode();
         
         // OK becomes "SUCCESS" and WARNING becomes "WARN". A code outside these three throws
         // IllegalStateException.
         switch (code) {
            case OK:
               return "SUCCESS";
            case WARNING:
               return "WARN";
            case ERROR:
               return "ERROR";
            default:
               throw new IllegalStateException("Unrecognized result code: " + code);
         }
      }
   };
   public static final AttrDefn<String> AD_RESULT_CODE = new AttrDefn<String>(TASK_INFO_NAME.result.resultCode.cname(), TAD_RESULT_CODE);
   
   
   public static final TaskAttrDefn<String> TAD_RESULT_MESSAGE = new TaskAttrDefn<String>() {
      public String getFromTask(Task task) throws TaskException {
         return task.getResult().getResultMessage();
      }
   };
   public static final AttrDefn<String> AD_RESULT_MESSAGE = new AttrDefn<String>(TASK_INFO_NAME.result.message.cname(), TAD_RESULT_MESSAGE);
   
   
   public static final TaskAttrDefn<Map<String, String>> TAD_RESULT_VALUES = new TaskAttrDefn<Map<String, String>>() {
      public Map<String, String> getFromTask(Task task) throws TaskException {
         return task.getResult().getResultValues();
      }
   };
   /**
    * The raw result-values map is registered under "$resultValuesMap". It is not in
    * TASK_DEFINITION's list; it is reached only through the transforms that wrap it below.
    */
   public static final AttrDefn<Map<String, String>> AD_RESULT_VALUES_MAP = new AttrDefn<Map<String,String>>("$resultValuesMap", TAD_RESULT_VALUES);
   
   
   /**
    * The message id is not read from the task directly. A MapEntryTransform takes it from the
    * result-values map under the key "MESSAGE_ID".
    */
   public static final AttrDefn<String> AD_RESULT_MESSAGEID = new AttrDefn<String>(TASK_INFO_NAME.result.messageId.cname(),
         new MapEntryTransform(AD_RESULT_VALUES_MAP, "MESSAGE_ID"));
   
   
   /**
    * A MapFilterTransform narrows the result-values map using the MessageAttribute values. This
    * filtered map is also not listed in TASK_DEFINITION.
    */
   public static final AttrDefn<Map<String, String>> AD_MESSAGE_VALUES_MAP =
         new AttrDefn<Map<String,String>>("$messageValuesMap", new MapFilterTransform(AD_RESULT_VALUES_MAP, MessageAttribute.values()));
   
   
   /**
    * Turns the filtered map into a MapEntry array for the API's messageValues field.
    */
   public static final AttrDefn<MapEntry[]> AD_RESULT_MESSAGEVALUES =
         new AttrDefn<MapEntry[]>(TASK_INFO_NAME.result.messageValues.cname(), new MapEntryArrayTransform(AD_MESSAGE_VALUES_MAP));

   
   
   
   /**
    * These are the attributes the DAL store exposes for tasks. A new AD_ constant is served only
    * once it is added to this array.
    */
   public static final DALEntityDefinition TASK_DEFINITION = new DALEntityDefinition(new TaskObjectStoreFactory(), new AttrDefn<?>[] {
         AD_KIND,
         AD_CANCELLABLE,
         AD_STATE,
         AD_CATEGORY,
         AD_PERCENT_COMPLETE,
         AD_RESULT_CODE,
         AD_RESULT_MESSAGE,
         AD_RESULT_MESSAGEID,
         AD_RESULT_MESSAGEVALUES,
   });
}
