// Stand-in for the product's log collector library (no registry serves it): log collection tasks kept in the directory; written from its callers.
package com.vmware.vdi.logcollector;

import com.vmware.vdi.dal.DALContext;

public class LogCollectorADLDSHelper {

   /** The task with this id; ObjectNotFound when the directory has none. */
   public LogCollectorEntity get(String taskId, DALContext context) {
      return new LogCollectorEntity(LogCollectorADLDSEntityDefn.LOG_COLLECTOR_OU_ENTITY_DEFN.getObjectStore(context)
            .get(taskId), true);
   }
}
