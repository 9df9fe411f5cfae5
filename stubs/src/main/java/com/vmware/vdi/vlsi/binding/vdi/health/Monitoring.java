// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.health;

import com.vmware.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface Monitoring extends ManagedObject {
   void getAPIMetrics(Future<APIMetricsInfo> f);

   void getDesktopCounters(DesktopId[] ids, Future<DesktopCounter[]> f);

   void getGECounter(GlobalEntitlementId id, Future<GECounter> f);

   void getHealthCounters(Future<HealthCounter[]> f);

   void getSystemStatusCounter(Future<SystemStatusCounter> f);

   void listPodSessionCounters(Future<PodSessionCounter[]> f);

   public static class APIMetrics extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public MethodMetrics[] methodMetrics;
      public String serviceName;

      public MethodMetrics[] getMethodMetrics() {
         return methodMetrics;
      }

      public void setMethodMetrics(MethodMetrics[] methodMetrics) {
         this.methodMetrics = methodMetrics;
      }

      public String getServiceName() {
         return serviceName;
      }

      public void setServiceName(String serviceName) {
         this.serviceName = serviceName;
      }
   }

   public static class APIMetricsInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public APIMetrics[] apiMetrics;
      public String hostName;
      public ConnectionServerId id;

      public APIMetrics[] getApiMetrics() {
         return apiMetrics;
      }

      public void setApiMetrics(APIMetrics[] apiMetrics) {
         this.apiMetrics = apiMetrics;
      }

      public String getHostName() {
         return hostName;
      }

      public void setHostName(String hostName) {
         this.hostName = hostName;
      }

      public ConnectionServerId getId() {
         return id;
      }

      public void setId(ConnectionServerId id) {
         this.id = id;
      }
   }

   public static class DesktopCounter extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer connectedSessions;
      public DesktopId id;
      public Integer numMachines;
      public Integer occupancy;

      public Integer getConnectedSessions() {
         return connectedSessions;
      }

      public void setConnectedSessions(Integer connectedSessions) {
         this.connectedSessions = connectedSessions;
      }

      public DesktopId getId() {
         return id;
      }

      public void setId(DesktopId id) {
         this.id = id;
      }

      public Integer getNumMachines() {
         return numMachines;
      }

      public void setNumMachines(Integer numMachines) {
         this.numMachines = numMachines;
      }

      public Integer getOccupancy() {
         return occupancy;
      }

      public void setOccupancy(Integer occupancy) {
         this.occupancy = occupancy;
      }
   }

   public static class EventSeverityCounter extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer errorCount;
      public Integer warningCount;

      public Integer getErrorCount() {
         return errorCount;
      }

      public void setErrorCount(Integer errorCount) {
         this.errorCount = errorCount;
      }

      public Integer getWarningCount() {
         return warningCount;
      }

      public void setWarningCount(Integer warningCount) {
         this.warningCount = warningCount;
      }
   }

   public static class GECounter extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer localCapacity;
      public Integer localConnectedSessions;
      public Integer localOccupancy;

      public Integer getLocalCapacity() {
         return localCapacity;
      }

      public void setLocalCapacity(Integer localCapacity) {
         this.localCapacity = localCapacity;
      }

      public Integer getLocalConnectedSessions() {
         return localConnectedSessions;
      }

      public void setLocalConnectedSessions(Integer localConnectedSessions) {
         this.localConnectedSessions = localConnectedSessions;
      }

      public Integer getLocalOccupancy() {
         return localOccupancy;
      }

      public void setLocalOccupancy(Integer localOccupancy) {
         this.localOccupancy = localOccupancy;
      }
   }

   public static class HealthCounter extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String category;
      public MapEntry[] details;
      public int errorCount;
      public int healthyCount;
      public int totalCount;
      public int unknownCount;
      public int warningCount;

      public String getCategory() {
         return category;
      }

      public void setCategory(String category) {
         this.category = category;
      }

      public MapEntry[] getDetails() {
         return details;
      }

      public void setDetails(MapEntry[] details) {
         this.details = details;
      }

      public int getErrorCount() {
         return errorCount;
      }

      public void setErrorCount(int errorCount) {
         this.errorCount = errorCount;
      }

      public int getHealthyCount() {
         return healthyCount;
      }

      public void setHealthyCount(int healthyCount) {
         this.healthyCount = healthyCount;
      }

      public int getTotalCount() {
         return totalCount;
      }

      public void setTotalCount(int totalCount) {
         this.totalCount = totalCount;
      }

      public int getUnknownCount() {
         return unknownCount;
      }

      public void setUnknownCount(int unknownCount) {
         this.unknownCount = unknownCount;
      }

      public int getWarningCount() {
         return warningCount;
      }

      public void setWarningCount(int warningCount) {
         this.warningCount = warningCount;
      }
   }

   public static class MethodMetrics extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer count;
      public String methodName;

      public Integer getCount() {
         return count;
      }

      public void setCount(Integer count) {
         this.count = count;
      }

      public String getMethodName() {
         return methodName;
      }

      public void setMethodName(String methodName) {
         this.methodName = methodName;
      }
   }

   public static class PodSessionCounter extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean localPod;
      public Integer numBrokeredSessions;
      public Integer numHostedSessions;
      public PodId podId;
      public String podName;

      public Boolean getLocalPod() {
         return localPod;
      }

      public void setLocalPod(Boolean localPod) {
         this.localPod = localPod;
      }

      public Integer getNumBrokeredSessions() {
         return numBrokeredSessions;
      }

      public void setNumBrokeredSessions(Integer numBrokeredSessions) {
         this.numBrokeredSessions = numBrokeredSessions;
      }

      public Integer getNumHostedSessions() {
         return numHostedSessions;
      }

      public void setNumHostedSessions(Integer numHostedSessions) {
         this.numHostedSessions = numHostedSessions;
      }

      public PodId getPodId() {
         return podId;
      }

      public void setPodId(PodId podId) {
         this.podId = podId;
      }

      public String getPodName() {
         return podName;
      }

      public void setPodName(String podName) {
         this.podName = podName;
      }
   }

   public static class SystemStatusCounter extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public EventSeverityCounter eventSeverityCounter;
      public HealthCounter healthCounter;
      public Integer problemRDSHostsCount;
      public Integer problemVcenterVmsCount;
      public Integer sessionsCount;

      public EventSeverityCounter getEventSeverityCounter() {
         return eventSeverityCounter;
      }

      public void setEventSeverityCounter(EventSeverityCounter eventSeverityCounter) {
         this.eventSeverityCounter = eventSeverityCounter;
      }

      public HealthCounter getHealthCounter() {
         return healthCounter;
      }

      public void setHealthCounter(HealthCounter healthCounter) {
         this.healthCounter = healthCounter;
      }

      public Integer getProblemRDSHostsCount() {
         return problemRDSHostsCount;
      }

      public void setProblemRDSHostsCount(Integer problemRDSHostsCount) {
         this.problemRDSHostsCount = problemRDSHostsCount;
      }

      public Integer getProblemVcenterVmsCount() {
         return problemVcenterVmsCount;
      }

      public void setProblemVcenterVmsCount(Integer problemVcenterVmsCount) {
         this.problemVcenterVmsCount = problemVcenterVmsCount;
      }

      public Integer getSessionsCount() {
         return sessionsCount;
      }

      public void setSessionsCount(Integer sessionsCount) {
         this.sessionsCount = sessionsCount;
      }
   }
}
