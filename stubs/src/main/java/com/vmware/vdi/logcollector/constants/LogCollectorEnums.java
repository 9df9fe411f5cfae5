// Stand-in for the product's log collector library (no registry serves it): log collection tasks kept in the directory; written from its callers.
package com.vmware.vdi.logcollector.constants;

import com.vmware.vdi.logcollector.exception.LogCollectorException;

public class LogCollectorEnums {

   public enum LogCollectorTaskAction {
      REQUEST, ABORT, PURGE;
   }

   public enum LogCollectorTaskStateEnum {
      IDLE, COLLECT, COLLECT_COMPLETE, COLLECT_TIMED_OUT, ERROR, PURGE;
   }

   public enum LogCollectorTaskTrackerAttr {
      TASK_ID, TASK_STATE, TASK_RESPONSE_CODE, START_TIME, END_TIME, INITIATED_BY, LOG_COMPONENT_ID,
      LOG_COMPONENT_TYPE, DCT_FILTER, DCT_RELATIVE_PATH;
   }

   public enum LogComponentType {
      CONNECTION_SERVER, AGENT, AGENT_RDS;
   }

   /** The groups of logs the data collection tool gathers. */
   public enum LogCollectorFilterType {
      DEFAULT;

      public static LogCollectorFilterType getEnum(String name) throws LogCollectorException {
         for (LogCollectorFilterType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
               return type;
            }
         }
         throw new LogCollectorException("Unknown log filter type: " + name);
      }
   }
}
