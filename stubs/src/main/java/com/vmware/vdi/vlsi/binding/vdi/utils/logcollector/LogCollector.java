// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils.logcollector;

import com.vmware.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.LogCollectorTaskId;
import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.entity.RDSServerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

import java.util.Calendar;

public interface LogCollector extends ManagedObject {
   void clean(LogCollectorTaskId[] taskIdentifiers, Future<Void> future);

   void collect(LogCollectorSpec[] logCollectorSpecArray, Future<LogCollectorTaskInfo[]> future);

   void getDownloadURL(LogCollectorTaskId[] taskIdentifiers, Future<LogCollectorDownloadURLInfo[]> future);

   void getLogLevels(LogCollectorComponentIdentifier comp, Future<LogLevelInfo> future);

   void getTaskInfo(Future<LogCollectorTaskInfo[]> future);

   void getTaskInfoById(LogCollectorTaskId[] taskIdentifiers, Future<LogCollectorTaskInfo[]> future);

   void list(UserOrGroupId userId, Future<LogCollectorTaskInfo[]> future);

   void purge(LogCollectorComponentIdentifier[] componentIdentifiers, Future<LogCollectorTaskInfo[]> future);

   void setLogLevels(LogLevelSpec spec, Future<LogLevelInfo> future);

   public static class FeatureLogLevelInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String[] associatedFeatureList;
      public String featureDisplayName;
      public String featureKey;
      public String logLevel;
      public String[] supportedLogLevels;

      public String[] getAssociatedFeatureList() {
         return associatedFeatureList;
      }

      public void setAssociatedFeatureList(String[] associatedFeatureList) {
         this.associatedFeatureList = associatedFeatureList;
      }

      public String getFeatureDisplayName() {
         return featureDisplayName;
      }

      public void setFeatureDisplayName(String featureDisplayName) {
         this.featureDisplayName = featureDisplayName;
      }

      public String getFeatureKey() {
         return featureKey;
      }

      public void setFeatureKey(String featureKey) {
         this.featureKey = featureKey;
      }

      public String getLogLevel() {
         return logLevel;
      }

      public void setLogLevel(String logLevel) {
         this.logLevel = logLevel;
      }

      public String[] getSupportedLogLevels() {
         return supportedLogLevels;
      }

      public void setSupportedLogLevels(String[] supportedLogLevels) {
         this.supportedLogLevels = supportedLogLevels;
      }
   }

   public static class LogCollectorComponentIdentifier extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ConnectionServerId csId;
      public String logCollectorComponentType;
      public MachineId machineId;
      public RDSServerId rdsServerId;

      public ConnectionServerId getCsId() {
         return csId;
      }

      public void setCsId(ConnectionServerId csId) {
         this.csId = csId;
      }

      public String getLogCollectorComponentType() {
         return logCollectorComponentType;
      }

      public void setLogCollectorComponentType(String logCollectorComponentType) {
         this.logCollectorComponentType = logCollectorComponentType;
      }

      public MachineId getMachineId() {
         return machineId;
      }

      public void setMachineId(MachineId machineId) {
         this.machineId = machineId;
      }

      public RDSServerId getRdsServerId() {
         return rdsServerId;
      }

      public void setRdsServerId(RDSServerId rdsServerId) {
         this.rdsServerId = rdsServerId;
      }
   }

   public static class LogCollectorDownloadURLInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String[] logCollectorBundleProfile;
      public LogCollectorTaskId logcollectorTaskId;
      public String url;

      public String[] getLogCollectorBundleProfile() {
         return logCollectorBundleProfile;
      }

      public void setLogCollectorBundleProfile(String[] logCollectorBundleProfile) {
         this.logCollectorBundleProfile = logCollectorBundleProfile;
      }

      public LogCollectorTaskId getLogcollectorTaskId() {
         return logcollectorTaskId;
      }

      public void setLogcollectorTaskId(LogCollectorTaskId logcollectorTaskId) {
         this.logcollectorTaskId = logcollectorTaskId;
      }

      public String getUrl() {
         return url;
      }

      public void setUrl(String url) {
         this.url = url;
      }
   }

   public static class LogCollectorFilter extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String[] featureList;
      public String[] logCollectorFilterType;
      public Boolean stickyLogCollection;

      public String[] getFeatureList() {
         return featureList;
      }

      public void setFeatureList(String[] featureList) {
         this.featureList = featureList;
      }

      public String[] getLogCollectorFilterType() {
         return logCollectorFilterType;
      }

      public void setLogCollectorFilterType(String[] logCollectorFilterType) {
         this.logCollectorFilterType = logCollectorFilterType;
      }

      public Boolean getStickyLogCollection() {
         return stickyLogCollection;
      }

      public void setStickyLogCollection(Boolean stickyLogCollection) {
         this.stickyLogCollection = stickyLogCollection;
      }
   }

   public static class LogCollectorSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public LogCollectorComponentIdentifier logCollectorComponentId;
      public LogCollectorFilter logCollectorFilter;

      public LogCollectorComponentIdentifier getLogCollectorComponentId() {
         return logCollectorComponentId;
      }

      public void setLogCollectorComponentId(LogCollectorComponentIdentifier logCollectorComponentId) {
         this.logCollectorComponentId = logCollectorComponentId;
      }

      public LogCollectorFilter getLogCollectorFilter() {
         return logCollectorFilter;
      }

      public void setLogCollectorFilter(LogCollectorFilter logCollectorFilter) {
         this.logCollectorFilter = logCollectorFilter;
      }
   }

   public static class LogCollectorTaskInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Calendar endTime;
      public LogCollectorTaskId id;
      public UserOrGroupId initiatedBy;
      public LogCollectorComponentIdentifier logCollectorComponentId;
      public String logCollectorTaskState;
      public Calendar startTime;

      public Calendar getEndTime() {
         return endTime;
      }

      public void setEndTime(Calendar endTime) {
         this.endTime = endTime;
      }

      public LogCollectorTaskId getId() {
         return id;
      }

      public void setId(LogCollectorTaskId id) {
         this.id = id;
      }

      public UserOrGroupId getInitiatedBy() {
         return initiatedBy;
      }

      public void setInitiatedBy(UserOrGroupId initiatedBy) {
         this.initiatedBy = initiatedBy;
      }

      public LogCollectorComponentIdentifier getLogCollectorComponentId() {
         return logCollectorComponentId;
      }

      public void setLogCollectorComponentId(LogCollectorComponentIdentifier logCollectorComponentId) {
         this.logCollectorComponentId = logCollectorComponentId;
      }

      public String getLogCollectorTaskState() {
         return logCollectorTaskState;
      }

      public void setLogCollectorTaskState(String logCollectorTaskState) {
         this.logCollectorTaskState = logCollectorTaskState;
      }

      public Calendar getStartTime() {
         return startTime;
      }

      public void setStartTime(Calendar startTime) {
         this.startTime = startTime;
      }
   }

   public static class LogLevelInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public FeatureLogLevelInfo[] featurewiseLogLevelsList;
      public Long lastModifiedTime;
      public LogCollectorComponentIdentifier logCollectorComponentId;

      public FeatureLogLevelInfo[] getFeaturewiseLogLevelsList() {
         return featurewiseLogLevelsList;
      }

      public void setFeaturewiseLogLevelsList(FeatureLogLevelInfo[] featurewiseLogLevelsList) {
         this.featurewiseLogLevelsList = featurewiseLogLevelsList;
      }

      public Long getLastModifiedTime() {
         return lastModifiedTime;
      }

      public void setLastModifiedTime(Long lastModifiedTime) {
         this.lastModifiedTime = lastModifiedTime;
      }

      public LogCollectorComponentIdentifier getLogCollectorComponentId() {
         return logCollectorComponentId;
      }

      public void setLogCollectorComponentId(LogCollectorComponentIdentifier logCollectorComponentId) {
         this.logCollectorComponentId = logCollectorComponentId;
      }
   }

   public static class LogLevelSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public LogCollectorComponentIdentifier component;
      public String featureKey;
      public String logLevel;
      public Boolean reset;

      public LogCollectorComponentIdentifier getComponent() {
         return component;
      }

      public void setComponent(LogCollectorComponentIdentifier component) {
         this.component = component;
      }

      public String getFeatureKey() {
         return featureKey;
      }

      public void setFeatureKey(String featureKey) {
         this.featureKey = featureKey;
      }

      public String getLogLevel() {
         return logLevel;
      }

      public void setLogLevel(String logLevel) {
         this.logLevel = logLevel;
      }

      public Boolean isReset() {
         return reset;
      }

      public void setReset(Boolean reset) {
         this.reset = reset;
      }
   }
}
