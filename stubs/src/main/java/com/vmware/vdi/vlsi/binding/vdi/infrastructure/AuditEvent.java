// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.entity.RDSServerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

import java.util.Calendar;

public interface AuditEvent extends ManagedObject {
   void auditEventDetails(@name("eventIds") int[] eventIds, Future<AuditEventDetailsRecord[]> f);

   public static class AuditEventDetailsRecord extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String applicationDisplayName;
      public String applicationName;
      public String desktopDisplayName;
      public String desktopName;
      public String endUserDisplayName;
      public Integer eventId;
      public String farmDisplayName;
      public String farmName;
      public String machineGuid;
      public String machineName;
      public String persistentDiskName;
      public Integer processId;
      public String processName;
      public RDSServerId rdsServerId;
      public String remoteApplicationDescription;
      public String remoteApplicationId;
      public String thinappDisplayName;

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

      public Integer getEventId() {
         return eventId;
      }

      public void setEventId(Integer eventId) {
         this.eventId = eventId;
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

      public void setProcessId(Integer processId) {
         this.processId = processId;
      }

      public String getProcessName() {
         return processName;
      }

      public void setProcessName(String processName) {
         this.processName = processName;
      }

      public RDSServerId getRdsServerId() {
         return rdsServerId;
      }

      public void setRdsServerId(RDSServerId rdsServerId) {
         this.rdsServerId = rdsServerId;
      }

      public String getRemoteApplicationDescription() {
         return remoteApplicationDescription;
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
   }

   public static class AuditEventSummaryView extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ApplicationId applicationId;
      public DesktopId desktopId;
      public Integer eventId;
      public String eventType;
      public String machineDnsName;
      public MachineId machineId;
      public String message;
      public String module;
      public String persistentDiskRefId;
      public SessionId sessionId;
      public String severity;
      public Calendar time;
      public String userDisplayName;
      public UserOrGroupId userId;
      public String userSid;

      public void setApplicationId(ApplicationId applicationId) {
         this.applicationId = applicationId;
      }

      public void setDesktopId(DesktopId desktopId) {
         this.desktopId = desktopId;
      }

      public void setEventId(Integer eventId) {
         this.eventId = eventId;
      }

      public void setEventType(String eventType) {
         this.eventType = eventType;
      }

      public void setMachineDnsName(String machineDnsName) {
         this.machineDnsName = machineDnsName;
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

      public void setPersistentDiskRefId(String persistentDiskRefId) {
         this.persistentDiskRefId = persistentDiskRefId;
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

      public void setUserDisplayName(String userDisplayName) {
         this.userDisplayName = userDisplayName;
      }

      public void setUserId(UserOrGroupId userId) {
         this.userId = userId;
      }

      public void setUserSid(String userSid) {
         this.userSid = userSid;
      }
   }

   public static class HelpdeskActivityView extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String applicationDisplayName;
      public String desktopDisplayName;
      public Integer eventId;
      public String eventType;
      public String farmDisplayName;
      public String machineName;
      public String message;
      public String processName;
      public String thinappDisplayName;
      public Calendar time;
      public String userDisplayName;
      public UserOrGroupId userId;

      public void setApplicationDisplayName(String applicationDisplayName) {
         this.applicationDisplayName = applicationDisplayName;
      }

      public void setDesktopDisplayName(String desktopDisplayName) {
         this.desktopDisplayName = desktopDisplayName;
      }

      public void setEventId(Integer eventId) {
         this.eventId = eventId;
      }

      public void setEventType(String eventType) {
         this.eventType = eventType;
      }

      public void setFarmDisplayName(String farmDisplayName) {
         this.farmDisplayName = farmDisplayName;
      }

      public void setMachineName(String machineName) {
         this.machineName = machineName;
      }

      public void setMessage(String message) {
         this.message = message;
      }

      public void setProcessName(String processName) {
         this.processName = processName;
      }

      public void setThinappDisplayName(String thinappDisplayName) {
         this.thinappDisplayName = thinappDisplayName;
      }

      public void setTime(Calendar time) {
         this.time = time;
      }

      public void setUserDisplayName(String userDisplayName) {
         this.userDisplayName = userDisplayName;
      }

      public void setUserId(UserOrGroupId userId) {
         this.userId = userId;
      }
   }

   public static class TimingProfilerView extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer eventId;
      public String eventType;
      public String logonTiming;
      public String properties;
      public SessionId sessionId;
      public Calendar time;
      public UserOrGroupId userId;

      public void setEventId(Integer eventId) {
         this.eventId = eventId;
      }

      public void setEventType(String eventType) {
         this.eventType = eventType;
      }

      public void setLogonTiming(String logonTiming) {
         this.logonTiming = logonTiming;
      }

      public void setProperties(String properties) {
         this.properties = properties;
      }

      public void setSessionId(SessionId sessionId) {
         this.sessionId = sessionId;
      }

      public void setTime(Calendar time) {
         this.time = time;
      }

      public void setUserId(UserOrGroupId userId) {
         this.userId = userId;
      }
   }
}
