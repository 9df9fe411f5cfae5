// Stand-in for the product's log collector library (no registry serves it): log collection tasks kept in the directory; written from its callers.
package com.vmware.vdi.logcollector;

import static com.vmware.vdi.dal.ldap.LDAPAttrTransform.STRING;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.ldap.LDAPObjectStoreFactories;
import com.vmware.vdi.dal.ldap.LDAPObjectStoreFactories.LDAPObjectStoreFactory;
import com.vmware.vdi.dal.transform.MapTransform;
import com.vmware.vdi.logcollector.constants.LogCollectorEnums.LogCollectorTaskAction;
import com.vmware.vdi.logcollector.constants.LogCollectorEnums.LogCollectorTaskStateEnum;
import com.vmware.vdi.logcollector.constants.LogCollectorEnums.LogComponentType;

/** The directory entries of log collection tasks: one entry per task, named by the task id. */
public class LogCollectorADLDSEntityDefn {
   private static final LDAPObjectStoreFactory FACTORY = new LDAPObjectStoreFactory(
         "OU=Log Collector Tasks,OU=Properties," + LDAPObjectStoreFactories.LOCAL_ROOT, "pae-LogCollectorTask");

   public static final AttrDefn<String> COMPONENT_ID_ATTR =
         new AttrDefn<String>("componentId", "pae-LogComponentId", STRING, null);
   public static final AttrDefn<String> INITIATED_BY_ATTR =
         new AttrDefn<String>("initiatedBy", "pae-LogInitiatedBy", STRING, null);
   public static final AttrDefn<String> TASK_OWNER_ATTR =
         new AttrDefn<String>("taskOwner", "pae-LogTaskOwner", STRING, null);
   public static final AttrDefn<String> STICKY_DOWNLOAD_OWNER_ATTR =
         new AttrDefn<String>("stickyDownloadOwner", "pae-LogStickyDownloadOwner", STRING, null);
   public static final AttrDefn<String> STICKY_COLLECTION_ATTR =
         new AttrDefn<String>("stickyCollection", "pae-LogStickyCollection", STRING, null);
   public static final AttrDefn<String> FEATURES_ATTR =
         new AttrDefn<String>("features", "pae-LogFeatures", STRING, null);
   public static final AttrDefn<String> FILTERS_ATTR =
         new AttrDefn<String>("filters", "pae-LogFilters", STRING, null);

   private static final AttrDefn<String> COMPONENT_TYPE_STORED =
         new AttrDefn<String>("$componentType", "pae-LogComponentType", STRING, null);
   private static final AttrDefn<String> TASK_STATUS_STORED =
         new AttrDefn<String>("$taskStatus", "pae-LogTaskStatus", STRING, null);
   private static final AttrDefn<String> TASK_ACTION_STORED =
         new AttrDefn<String>("$taskAction", "pae-LogTaskAction", STRING, null);

   private static final MapTransform<LogComponentType, String> COMPONENT_TYPE_TRANSFORM =
         new MapTransform<LogComponentType, String>(COMPONENT_TYPE_STORED);
   private static final MapTransform<LogCollectorTaskStateEnum, String> TASK_STATUS_TRANSFORM =
         new MapTransform<LogCollectorTaskStateEnum, String>(TASK_STATUS_STORED);
   private static final MapTransform<LogCollectorTaskAction, String> TASK_ACTION_TRANSFORM =
         new MapTransform<LogCollectorTaskAction, String>(TASK_ACTION_STORED);

   static {
      for (LogComponentType t : LogComponentType.values()) {
         COMPONENT_TYPE_TRANSFORM.add(t, t.name());
      }
      for (LogCollectorTaskStateEnum s : LogCollectorTaskStateEnum.values()) {
         TASK_STATUS_TRANSFORM.add(s, s.name());
      }
      for (LogCollectorTaskAction a : LogCollectorTaskAction.values()) {
         TASK_ACTION_TRANSFORM.add(a, a.name());
      }
   }

   public static final AttrDefn<LogComponentType> COMPONENT_TYPE_ATTR =
         new AttrDefn<LogComponentType>("componentType", COMPONENT_TYPE_TRANSFORM);
   public static final AttrDefn<LogCollectorTaskStateEnum> TASK_STATUS_ATTR =
         new AttrDefn<LogCollectorTaskStateEnum>("taskStatus", TASK_STATUS_TRANSFORM);
   public static final AttrDefn<LogCollectorTaskAction> TASK_ACTION_ATTR =
         new AttrDefn<LogCollectorTaskAction>("taskAction", TASK_ACTION_TRANSFORM);

   public static final DALEntityDefinition LOG_COLLECTOR_OU_ENTITY_DEFN = new DALEntityDefinition(FACTORY,
         COMPONENT_ID_ATTR, INITIATED_BY_ATTR, TASK_OWNER_ATTR, STICKY_DOWNLOAD_OWNER_ATTR, STICKY_COLLECTION_ATTR,
         FEATURES_ATTR, FILTERS_ATTR, COMPONENT_TYPE_STORED, TASK_STATUS_STORED, TASK_ACTION_STORED,
         COMPONENT_TYPE_ATTR, TASK_STATUS_ATTR, TASK_ACTION_ATTR);
}
