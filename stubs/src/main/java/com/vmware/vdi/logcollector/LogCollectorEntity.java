// Stand-in for the product's log collector library (no registry serves it): log collection tasks kept in the directory; written from its callers.
package com.vmware.vdi.logcollector;

import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.logcollector.constants.LogCollectorEnums.LogCollectorFilterType;
import com.vmware.vdi.logcollector.constants.LogCollectorEnums.LogCollectorTaskAction;
import com.vmware.vdi.logcollector.constants.LogCollectorEnums.LogCollectorTaskStateEnum;
import com.vmware.vdi.logcollector.constants.LogCollectorEnums.LogComponentType;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** A log collection task: a view onto its directory entry. */
public class LogCollectorEntity {
   private final DALPartialObject po;

   /**
    * @param write whether changes are written to the entry straight away (an entry not yet
    *        created is written when the caller creates it)
    */
   public LogCollectorEntity(DALPartialObject po, boolean write) {
      this.po = po;
   }

   public String getObjectId() {
      return po.getObjectId();
   }

   public void setTaskAction(LogCollectorTaskAction action) {
      po.set(LogCollectorADLDSEntityDefn.TASK_ACTION_ATTR, action);
   }

   public void setTaskState(LogCollectorTaskStateEnum state) {
      po.set(LogCollectorADLDSEntityDefn.TASK_STATUS_ATTR, state);
   }

   public LogCollectorTaskStateEnum getTaskState() {
      return po.get(LogCollectorADLDSEntityDefn.TASK_STATUS_ATTR);
   }

   public void setDCTFilters(List<LogCollectorFilterType> filters) {
      po.set(LogCollectorADLDSEntityDefn.FILTERS_ATTR,
            filters.stream().map(Enum::name).collect(Collectors.joining(",")));
   }

   public void setFeatures(Set<String> features) {
      po.set(LogCollectorADLDSEntityDefn.FEATURES_ATTR, features == null ? null : String.join(",", features));
   }

   public void setComponentIdentifier(String id) {
      po.set(LogCollectorADLDSEntityDefn.COMPONENT_ID_ATTR, id);
   }

   public void setComponentType(LogComponentType type) {
      po.set(LogCollectorADLDSEntityDefn.COMPONENT_TYPE_ATTR, type);
   }

   public boolean isCS() {
      return po.get(LogCollectorADLDSEntityDefn.COMPONENT_TYPE_ATTR) == LogComponentType.CONNECTION_SERVER;
   }

   public void setStickyLogCollection(Boolean sticky) {
      po.set(LogCollectorADLDSEntityDefn.STICKY_COLLECTION_ATTR, String.valueOf(sticky));
   }

   public boolean isStickyLogCollection() {
      return Boolean.parseBoolean(po.get(LogCollectorADLDSEntityDefn.STICKY_COLLECTION_ATTR));
   }

   public void setStickyDownloadOwner(String owner) {
      po.set(LogCollectorADLDSEntityDefn.STICKY_DOWNLOAD_OWNER_ATTR, owner);
   }

   public void setInitiatedBy(String userId) {
      po.set(LogCollectorADLDSEntityDefn.INITIATED_BY_ATTR, userId);
   }

   public String getInitiatedBy() {
      return po.get(LogCollectorADLDSEntityDefn.INITIATED_BY_ATTR);
   }

   public String getTaskOwner() {
      return po.get(LogCollectorADLDSEntityDefn.TASK_OWNER_ATTR);
   }

   public boolean isNewTask() {
      return po.get(LogCollectorADLDSEntityDefn.TASK_ACTION_ATTR) == LogCollectorTaskAction.REQUEST;
   }

   public boolean isPurgeAction() {
      return po.get(LogCollectorADLDSEntityDefn.TASK_ACTION_ATTR) == LogCollectorTaskAction.PURGE;
   }

   public boolean isAbortAction() {
      return po.get(LogCollectorADLDSEntityDefn.TASK_ACTION_ATTR) == LogCollectorTaskAction.ABORT;
   }

   /** Records the action for the task's owner to carry out, and writes the entry. */
   public void prepareForTaskAction(LogCollectorTaskAction action) {
      setTaskAction(action);
      po.write();
   }
}
