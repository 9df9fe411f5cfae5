// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PersistentDiskId;
import com.vmware.vdi.vlsi.binding.vdi.entity.RDSServerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

import java.util.Calendar;

public interface EventDatabase extends ManagedObject {
   void clear(Future<Void> f);

   void get(Future<EventDatabaseInfo> f);

   void update(MapEntry[] changes, Future<Void> f);

   public static class EventData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ApplicationId applicationId;
      public DesktopId desktopId;
      public String eventType;
      public FarmId farmId;
      public String logonTiming;
      public MachineId machineId;
      public String message;
      public String module;
      public String node;
      public PersistentDiskId persistentDiskId;
      public RDSServerId rdsServerId;
      public SessionId sessionId;
      public String severity;
      public Calendar time;
      public UserOrGroupId userId;

      public ApplicationId getApplicationId() {
         return applicationId;
      }

      public void setApplicationId(ApplicationId applicationId) {
         this.applicationId = applicationId;
      }

      public DesktopId getDesktopId() {
         return desktopId;
      }

      public void setDesktopId(DesktopId desktopId) {
         this.desktopId = desktopId;
      }

      public String getEventType() {
         return eventType;
      }

      public void setEventType(String eventType) {
         this.eventType = eventType;
      }

      public FarmId getFarmId() {
         return farmId;
      }

      public void setFarmId(FarmId farmId) {
         this.farmId = farmId;
      }

      public String getLogonTiming() {
         return logonTiming;
      }

      public void setLogonTiming(String logonTiming) {
         this.logonTiming = logonTiming;
      }

      public MachineId getMachineId() {
         return machineId;
      }

      public void setMachineId(MachineId machineId) {
         this.machineId = machineId;
      }

      public String getMessage() {
         return message;
      }

      public void setMessage(String message) {
         this.message = message;
      }

      public String getModule() {
         return module;
      }

      public void setModule(String module) {
         this.module = module;
      }

      public String getNode() {
         return node;
      }

      public void setNode(String node) {
         this.node = node;
      }

      public PersistentDiskId getPersistentDiskId() {
         return persistentDiskId;
      }

      public void setPersistentDiskId(PersistentDiskId persistentDiskId) {
         this.persistentDiskId = persistentDiskId;
      }

      public RDSServerId getRdsServerId() {
         return rdsServerId;
      }

      public void setRdsServerId(RDSServerId rdsServerId) {
         this.rdsServerId = rdsServerId;
      }

      public SessionId getSessionId() {
         return sessionId;
      }

      public void setSessionId(SessionId sessionId) {
         this.sessionId = sessionId;
      }

      public String getSeverity() {
         return severity;
      }

      public void setSeverity(String severity) {
         this.severity = severity;
      }

      public Calendar getTime() {
         return time;
      }

      public void setTime(Calendar time) {
         this.time = time;
      }

      public UserOrGroupId getUserId() {
         return userId;
      }

      public void setUserId(UserOrGroupId userId) {
         this.userId = userId;
      }
   }

   public static class EventDatabaseInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public EventDatabaseSettings database;
      public Boolean eventDatabaseSet;
      public EventSettings settings;

      public EventDatabaseSettings getDatabase() {
         return database;
      }

      public void setDatabase(EventDatabaseSettings database) {
         this.database = database;
      }

      public Boolean isEventDatabaseSet() {
         return eventDatabaseSet;
      }

      public void setEventDatabaseSet(Boolean eventDatabaseSet) {
         this.eventDatabaseSet = eventDatabaseSet;
      }

      public EventSettings getSettings() {
         return settings;
      }

      public void setSettings(EventSettings settings) {
         this.settings = settings;
      }
   }

   public static class EventDatabaseSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String name;
      public String password;
      public Integer port;
      public Integer queryTimeout;
      public String server;
      public String tablePrefix;
      public String type;
      public String userName;

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getPassword() {
         return password;
      }

      public void setPassword(String password) {
         this.password = password;
      }

      public Integer getPort() {
         return port;
      }

      public void setPort(Integer port) {
         this.port = port;
      }

      public Integer getQueryTimeout() {
         return queryTimeout;
      }

      public void setQueryTimeout(Integer queryTimeout) {
         this.queryTimeout = queryTimeout;
      }

      public String getServer() {
         return server;
      }

      public void setServer(String server) {
         this.server = server;
      }

      public String getTablePrefix() {
         return tablePrefix;
      }

      public void setTablePrefix(String tablePrefix) {
         this.tablePrefix = tablePrefix;
      }

      public String getType() {
         return type;
      }

      public void setType(String type) {
         this.type = type;
      }

      public String getUserName() {
         return userName;
      }

      public void setUserName(String userName) {
         this.userName = userName;
      }
   }

   public static class EventNamesData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String applicationDisplayName;
      public String applicationName;
      public String desktopDisplayName;
      public String desktopName;
      public String endUserDisplayName;
      public String farmDisplayName;
      public String farmName;
      public String machineGuid;
      public String machineName;
      public String persistentDiskName;
      public Integer processId;
      public String processName;
      public String remoteApplicationDescription;
      public String remoteApplicationId;
      public String thinappDisplayName;
      public String userDisplayName;
      public String userSid;

      public String getApplicationDisplayName() {
         return applicationDisplayName;
      }

      public void setApplicationDisplayName(String applicationDisplayName) {
         this.applicationDisplayName = applicationDisplayName;
      }

      public String getApplicationName() {
         return applicationName;
      }

      public void setApplicationName(String applicationName) {
         this.applicationName = applicationName;
      }

      public String getDesktopDisplayName() {
         return desktopDisplayName;
      }

      public void setDesktopDisplayName(String desktopDisplayName) {
         this.desktopDisplayName = desktopDisplayName;
      }

      public String getDesktopName() {
         return desktopName;
      }

      public void setDesktopName(String desktopName) {
         this.desktopName = desktopName;
      }

      public String getEndUserDisplayName() {
         return endUserDisplayName;
      }

      public void setEndUserDisplayName(String endUserDisplayName) {
         this.endUserDisplayName = endUserDisplayName;
      }

      public String getFarmDisplayName() {
         return farmDisplayName;
      }

      public void setFarmDisplayName(String farmDisplayName) {
         this.farmDisplayName = farmDisplayName;
      }

      public String getFarmName() {
         return farmName;
      }

      public void setFarmName(String farmName) {
         this.farmName = farmName;
      }

      public String getMachineGuid() {
         return machineGuid;
      }

      public void setMachineGuid(String machineGuid) {
         this.machineGuid = machineGuid;
      }

      public String getMachineName() {
         return machineName;
      }

      public void setMachineName(String machineName) {
         this.machineName = machineName;
      }

      public String getPersistentDiskName() {
         return persistentDiskName;
      }

      public void setPersistentDiskName(String persistentDiskName) {
         this.persistentDiskName = persistentDiskName;
      }

      public Integer getProcessId() {
         return processId;
      }

      public void setProcessId(Integer processId) {
         this.processId = processId;
      }

      public String getProcessName() {
         return processName;
      }

      public void setProcessName(String processName) {
         this.processName = processName;
      }

      public String getRemoteApplicationDescription() {
         return remoteApplicationDescription;
      }

      public void setRemoteApplicationDescription(String remoteApplicationDescription) {
         this.remoteApplicationDescription = remoteApplicationDescription;
      }

      public String getRemoteApplicationId() {
         return remoteApplicationId;
      }

      public void setRemoteApplicationId(String remoteApplicationId) {
         this.remoteApplicationId = remoteApplicationId;
      }

      public String getThinappDisplayName() {
         return thinappDisplayName;
      }

      public void setThinappDisplayName(String thinappDisplayName) {
         this.thinappDisplayName = thinappDisplayName;
      }

      public String getUserDisplayName() {
         return userDisplayName;
      }

      public void setUserDisplayName(String userDisplayName) {
         this.userDisplayName = userDisplayName;
      }

      public String getUserSid() {
         return userSid;
      }

      public void setUserSid(String userSid) {
         this.userSid = userSid;
      }
   }

   public static class EventSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer adminEventsCount;
      public Integer classifyEventsAsNewForDays;
      public String showEventsForTime;
      public Integer timingProfilerDataLongevity;

      public Integer getAdminEventsCount() {
         return adminEventsCount;
      }

      public void setAdminEventsCount(Integer adminEventsCount) {
         this.adminEventsCount = adminEventsCount;
      }

      public Integer getClassifyEventsAsNewForDays() {
         return classifyEventsAsNewForDays;
      }

      public void setClassifyEventsAsNewForDays(Integer classifyEventsAsNewForDays) {
         this.classifyEventsAsNewForDays = classifyEventsAsNewForDays;
      }

      public String getShowEventsForTime() {
         return showEventsForTime;
      }

      public void setShowEventsForTime(String showEventsForTime) {
         this.showEventsForTime = showEventsForTime;
      }

      public Integer getTimingProfilerDataLongevity() {
         return timingProfilerDataLongevity;
      }

      public void setTimingProfilerDataLongevity(Integer timingProfilerDataLongevity) {
         this.timingProfilerDataLongevity = timingProfilerDataLongevity;
      }
   }

   public static class EventSummaryView extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public EventData data;
      public Integer eventId;
      public EventNamesData namesData;

      public EventData getData() {
         return data;
      }

      public void setData(EventData data) {
         this.data = data;
      }

      public Integer getEventId() {
         return eventId;
      }

      public void setEventId(Integer eventId) {
         this.eventId = eventId;
      }

      public EventNamesData getNamesData() {
         return namesData;
      }

      public void setNamesData(EventNamesData namesData) {
         this.namesData = namesData;
      }
   }
}
