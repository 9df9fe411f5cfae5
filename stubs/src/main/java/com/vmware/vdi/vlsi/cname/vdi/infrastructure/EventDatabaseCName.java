// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PersistentDiskId;
import com.vmware.vdi.vlsi.binding.vdi.entity.RDSServerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.EventDatabase;
import com.vmware.vdi.vlsi.cname.CName;

import java.util.Calendar;

public class EventDatabaseCName {
   public static class EventDataCName extends CName<EventDatabase.EventData> {
      public final CName<ApplicationId> applicationId;
      public final CName<DesktopId> desktopId;
      public final CName<String> eventType;
      public final CName<FarmId> farmId;
      public final CName<MachineId> machineId;
      public final CName<String> message;
      public final CName<String> module;
      public final CName<String> node;
      public final CName<PersistentDiskId> persistentDiskId;
      public final CName<RDSServerId> rdsServerId;
      public final CName<SessionId> sessionId;
      public final CName<String> severity;
      public final CName<Calendar> time;
      public final CName<UserOrGroupId> userId;

      public EventDataCName() {
         this("");
      }

      public EventDataCName(String prefix) {
         super(prefix);
         this.applicationId = new CName<>(child("applicationId"));
         this.desktopId = new CName<>(child("desktopId"));
         this.eventType = new CName<>(child("eventType"));
         this.farmId = new CName<>(child("farmId"));
         this.machineId = new CName<>(child("machineId"));
         this.message = new CName<>(child("message"));
         this.module = new CName<>(child("module"));
         this.node = new CName<>(child("node"));
         this.persistentDiskId = new CName<>(child("persistentDiskId"));
         this.rdsServerId = new CName<>(child("rdsServerId"));
         this.sessionId = new CName<>(child("sessionId"));
         this.severity = new CName<>(child("severity"));
         this.time = new CName<>(child("time"));
         this.userId = new CName<>(child("userId"));
      }
   }

   public static class EventDatabaseInfoCName extends CName<EventDatabase.EventDatabaseInfo> {
      public final EventDatabaseSettingsCName database;
      public final EventSettingsCName settings;

      public EventDatabaseInfoCName() {
         this("");
      }

      public EventDatabaseInfoCName(String prefix) {
         super(prefix);
         this.database = new EventDatabaseSettingsCName(child("database"));
         this.settings = new EventSettingsCName(child("settings"));
      }
   }

   public static class EventDatabaseSettingsCName extends CName<EventDatabase.EventDatabaseSettings> {
      public final CName<String> name;
      public final CName<String> password;
      public final CName<Integer> port;
      public final CName<Integer> queryTimeout;
      public final CName<String> server;
      public final CName<String> tablePrefix;
      public final CName<String> type;
      public final CName<String> userName;

      public EventDatabaseSettingsCName() {
         this("");
      }

      public EventDatabaseSettingsCName(String prefix) {
         super(prefix);
         this.name = new CName<>(child("name"));
         this.password = new CName<>(child("password"));
         this.port = new CName<>(child("port"));
         this.queryTimeout = new CName<>(child("queryTimeout"));
         this.server = new CName<>(child("server"));
         this.tablePrefix = new CName<>(child("tablePrefix"));
         this.type = new CName<>(child("type"));
         this.userName = new CName<>(child("userName"));
      }
   }

   public static class EventSettingsCName extends CName<EventDatabase.EventSettings> {
      public final CName<Integer> adminEventsCount;
      public final CName<Integer> classifyEventsAsNewForDays;
      public final CName<String> showEventsForTime;
      public final CName<Integer> timingProfilerDataLongevity;

      public EventSettingsCName() {
         this("");
      }

      public EventSettingsCName(String prefix) {
         super(prefix);
         this.adminEventsCount = new CName<>(child("adminEventsCount"));
         this.classifyEventsAsNewForDays = new CName<>(child("classifyEventsAsNewForDays"));
         this.showEventsForTime = new CName<>(child("showEventsForTime"));
         this.timingProfilerDataLongevity = new CName<>(child("timingProfilerDataLongevity"));
      }
   }

   public static class EventSummaryViewCName extends CName<EventDatabase.EventSummaryView> {
      public final EventDataCName data;
      public final CName<Integer> eventId;

      public EventSummaryViewCName() {
         this("");
      }

      public EventSummaryViewCName(String prefix) {
         super(prefix);
         this.data = new EventDataCName(child("data"));
         this.eventId = new CName<>(child("eventId"));
      }
   }
}
