// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils.logcollector;

import com.vmware.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.LogCollectorTaskId;
import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.entity.RDSServerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

import java.util.Calendar;

public interface LogCollector extends ManagedObject {
   void clean(@name("taskIdentifiers") LogCollectorTaskId[] taskIdentifiers, Future<Void> future);

   void collect(@name("logCollectorSpecArray") LogCollectorSpec[] logCollectorSpecArray, Future<LogCollectorTaskInfo[]> future);

   void getDownloadURL(@name("taskIdentifiers") LogCollectorTaskId[] taskIdentifiers, Future<LogCollectorDownloadURLInfo[]> future);

   void getLogLevels(@name("comp") LogCollectorComponentIdentifier comp, Future<LogLevelInfo> future);

   void getTaskInfo(Future<LogCollectorTaskInfo[]> future);

   void getTaskInfoById(@name("taskIdentifiers") LogCollectorTaskId[] taskIdentifiers, Future<LogCollectorTaskInfo[]> future);

   void list(@name("userId") UserOrGroupId userId, Future<LogCollectorTaskInfo[]> future);

   void purge(@name("componentIdentifiers") LogCollectorComponentIdentifier[] componentIdentifiers, Future<LogCollectorTaskInfo[]> future);

   void setLogLevels(@name("spec") LogLevelSpec spec, Future<LogLevelInfo> future);

   public static class FeatureLogLevelInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String[] associatedFeatureList;
      public String featureDisplayName;
      public String featureKey;
      public String logLevel;
      public String[] supportedLogLevels;

      public void setAssociatedFeatureList(String[] associatedFeatureList) {
         this.associatedFeatureList = associatedFeatureList;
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

      public void setLogLevel(String logLevel) {
         this.logLevel = logLevel;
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

      public String getLogCollectorComponentType() {
         return logCollectorComponentType;
      }
   }

   public static class LogCollectorDownloadURLInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String[] logCollectorBundleProfile;
      public LogCollectorTaskId logcollectorTaskId;
      public String url;
   }

   public static class LogCollectorFilter extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String[] featureList;
      public String[] logCollectorFilterType;
      public Boolean stickyLogCollection;

      public String[] getFeatureList() {
         return featureList;
      }
   }

   public static class LogCollectorSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public LogCollectorComponentIdentifier logCollectorComponentId;
      public LogCollectorFilter logCollectorFilter;
   }

   public static class LogCollectorTaskInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Calendar endTime;
      public LogCollectorTaskId id;
      public UserOrGroupId initiatedBy;
      public LogCollectorComponentIdentifier logCollectorComponentId;
      public String logCollectorTaskState;
      public Calendar startTime;
   }

   public static class LogLevelInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public FeatureLogLevelInfo[] featurewiseLogLevelsList;
      public Long lastModifiedTime;
      public LogCollectorComponentIdentifier logCollectorComponentId;

      public void setFeaturewiseLogLevelsList(FeatureLogLevelInfo[] featurewiseLogLevelsList) {
         this.featurewiseLogLevelsList = featurewiseLogLevelsList;
      }

      public Long getLastModifiedTime() {
         return lastModifiedTime;
      }

      public void setLastModifiedTime(Long lastModifiedTime) {
         this.lastModifiedTime = lastModifiedTime;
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

      public String getFeatureKey() {
         return featureKey;
      }

      public String getLogLevel() {
         return logLevel;
      }

      public Boolean isReset() {
         return reset;
      }
   }
}
