// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.logcollector;

public class LogCollectorADLDSEntityDefn {
   public static final String COMPONENT_ID_ATTR = "COMPONENT_ID_ATTR";
   public static final String COMPONENT_TYPE_ATTR = "COMPONENT_TYPE_ATTR";
   public static final String INITIATED_BY_ATTR = "INITIATED_BY_ATTR";
   public static final String LOG_COLLECTOR_OU_ENTITY_DEFN = "LOG_COLLECTOR_OU_ENTITY_DEFN";
   public static final String TASK_OWNER_ATTR = "TASK_OWNER_ATTR";
   public static final String TASK_STATUS_ATTR = "TASK_STATUS_ATTR";
}
