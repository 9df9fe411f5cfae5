// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.AuditEvent;
import com.vmware.vdi.vlsi.cname.CName;

import java.util.Calendar;

public class AuditEventCName {
   public static class AuditEventSummaryViewCName extends CName<AuditEvent.AuditEventSummaryView> {
      public final CName<ApplicationId> applicationId;
      public final CName<DesktopId> desktopId;
      public final CName<Integer> eventId;
      public final CName<String> eventType;
      public final CName<String> machineDnsName;
      public final CName<MachineId> machineId;
      public final CName<String> message;
      public final CName<String> module;
      public final CName<String> persistentDiskRefId;
      public final CName<SessionId> sessionId;
      public final CName<String> severity;
      public final CName<Calendar> time;
      public final CName<UserOrGroupId> userId;

      public AuditEventSummaryViewCName() {
         this("");
      }

      public AuditEventSummaryViewCName(String prefix) {
         super(prefix);
         this.applicationId = new CName<>(child("applicationId"));
         this.desktopId = new CName<>(child("desktopId"));
         this.eventId = new CName<>(child("eventId"));
         this.eventType = new CName<>(child("eventType"));
         this.machineDnsName = new CName<>(child("machineDnsName"));
         this.machineId = new CName<>(child("machineId"));
         this.message = new CName<>(child("message"));
         this.module = new CName<>(child("module"));
         this.persistentDiskRefId = new CName<>(child("persistentDiskRefId"));
         this.sessionId = new CName<>(child("sessionId"));
         this.severity = new CName<>(child("severity"));
         this.time = new CName<>(child("time"));
         this.userId = new CName<>(child("userId"));
      }
   }

   public static class HelpdeskActivityViewCName extends CName<AuditEvent.HelpdeskActivityView> {
      public final CName<Integer> eventId;
      public final CName<String> eventType;
      public final CName<String> message;
      public final CName<Calendar> time;
      public final CName<UserOrGroupId> userId;

      public HelpdeskActivityViewCName() {
         this("");
      }

      public HelpdeskActivityViewCName(String prefix) {
         super(prefix);
         this.eventId = new CName<>(child("eventId"));
         this.eventType = new CName<>(child("eventType"));
         this.message = new CName<>(child("message"));
         this.time = new CName<>(child("time"));
         this.userId = new CName<>(child("userId"));
      }
   }

   public static class TimingProfilerViewCName extends CName<AuditEvent.TimingProfilerView> {
      public final CName<Integer> eventId;
      public final CName<String> eventType;
      public final CName<SessionId> sessionId;
      public final CName<Calendar> time;
      public final CName<UserOrGroupId> userId;

      public TimingProfilerViewCName() {
         this("");
      }

      public TimingProfilerViewCName(String prefix) {
         super(prefix);
         this.eventId = new CName<>(child("eventId"));
         this.eventType = new CName<>(child("eventType"));
         this.sessionId = new CName<>(child("sessionId"));
         this.time = new CName<>(child("time"));
         this.userId = new CName<>(child("userId"));
      }
   }
}
