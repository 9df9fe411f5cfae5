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
import com.vmware.vdi.vlsi.binding.vdi.util.SecureString;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

import java.util.Calendar;

public interface EventDatabase extends ManagedObject {
   void clear(Future<Void> f);

   void get(Future<EventDatabaseInfo> f);

   void update(@name("changes") MapEntry[] changes, Future<Void> f);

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

      public void setApplicationId(ApplicationId applicationId) {
         this.applicationId = applicationId;
      }

      public void setDesktopId(DesktopId desktopId) {
         this.desktopId = desktopId;
      }

      public void setEventType(String eventType) {
         this.eventType = eventType;
      }

      public void setFarmId(FarmId farmId) {
         this.farmId = farmId;
      }

      public void setLogonTiming(String logonTiming) {
         this.logonTiming = logonTiming;
      }

      public void setMachineId(MachineId machineId) {
         this.machineId = machineId;
      }

      public void setMessage(String message) {
         this.message = message;
      }

      public void setModule(String module) {
         this.module = module;
      }

      public void setNode(String node) {
         this.node = node;
      }

      public void setPersistentDiskId(PersistentDiskId persistentDiskId) {
         this.persistentDiskId = persistentDiskId;
      }

      public void setRdsServerId(RDSServerId rdsServerId) {
         this.rdsServerId = rdsServerId;
      }

      public void setSessionId(SessionId sessionId) {
         this.sessionId = sessionId;
      }

      public void setSeverity(String severity) {
         this.severity = severity;
      }

      public void setTime(Calendar time) {
         this.time = time;
      }

      public void setUserId(UserOrGroupId userId) {
         this.userId = userId;
      }
   }

   public static class EventDatabaseInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public EventDatabaseSettings database;
      public boolean eventDatabaseSet;
      public EventSettings settings;

      public EventDatabaseSettings getDatabase() {
         return database;
      }

      public boolean isEventDatabaseSet() {
         return eventDatabaseSet;
      }

      public void setEventDatabaseSet(boolean eventDatabaseSet) {
         this.eventDatabaseSet = eventDatabaseSet;
      }

      public EventSettings getSettings() {
         return settings;
      }
   }

   public static class EventDatabaseSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String name;
      public SecureString password;
      public Integer port;
      public Integer queryTimeout;
      public String server;
      public String tablePrefix;
      public String type;
      public String userName;

      public String getName() {
         return name;
      }

      public Integer getPort() {
         return port;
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

      public String getTablePrefix() {
         return tablePrefix;
      }

      public String getType() {
         return type;
      }

      public String getUserName() {
         return userName;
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

      public void setApplicationDisplayName(String applicationDisplayName) {
         this.applicationDisplayName = applicationDisplayName;
      }

      public void setApplicationName(String applicationName) {
         this.applicationName = applicationName;
      }

      public void setDesktopDisplayName(String desktopDisplayName) {
         this.desktopDisplayName = desktopDisplayName;
      }

      public void setDesktopName(String desktopName) {
         this.desktopName = desktopName;
      }

      public void setEndUserDisplayName(String endUserDisplayName) {
         this.endUserDisplayName = endUserDisplayName;
      }

      public void setFarmDisplayName(String farmDisplayName) {
         this.farmDisplayName = farmDisplayName;
      }

      public void setFarmName(String farmName) {
         this.farmName = farmName;
      }

      public void setMachineGuid(String machineGuid) {
         this.machineGuid = machineGuid;
      }

      public void setMachineName(String machineName) {
         this.machineName = machineName;
      }

      public void setPersistentDiskName(String persistentDiskName) {
         this.persistentDiskName = persistentDiskName;
      }

      public void setProcessId(Integer processId) {
         this.processId = processId;
      }

      public void setProcessName(String processName) {
         this.processName = processName;
      }

      public void setRemoteApplicationDescription(String remoteApplicationDescription) {
         this.remoteApplicationDescription = remoteApplicationDescription;
      }

      public void setRemoteApplicationId(String remoteApplicationId) {
         this.remoteApplicationId = remoteApplicationId;
      }

      public void setThinappDisplayName(String thinappDisplayName) {
         this.thinappDisplayName = thinappDisplayName;
      }

      public void setUserDisplayName(String userDisplayName) {
         this.userDisplayName = userDisplayName;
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

      public Integer getClassifyEventsAsNewForDays() {
         return classifyEventsAsNewForDays;
      }

      public String getShowEventsForTime() {
         return showEventsForTime;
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

      public void setData(EventData data) {
         this.data = data;
      }

      public void setEventId(Integer eventId) {
         this.eventId = eventId;
      }

      public void setNamesData(EventNamesData namesData) {
         this.namesData = namesData;
      }
   }
}
