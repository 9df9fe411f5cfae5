// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.health;

import com.vmware.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

/**
 * Declares six calls, each delivering its result through a Future. The results are per-service,
 * per-method API call counts for a connection server and counters for the desktops named by ids.
 * The others are a global entitlement's local capacity and occupancy, per-category health counts,
 * a system status summary, and brokered and hosted sessions per pod. HealthCounter's counts are
 * primitive ints that default to 0, while most other counters are nullable Integers.
 */
public interface Monitoring extends ManagedObject {
   void getAPIMetrics(Future<APIMetricsInfo> f);

   void getDesktopCounters(@name("ids") DesktopId[] ids, Future<DesktopCounter[]> f);

   void getGECounter(GlobalEntitlementId id, Future<GECounter> f);

   void getHealthCounters(Future<HealthCounter[]> f);

   void getSystemStatusCounter(Future<SystemStatusCounter> f);

   void listPodSessionCounters(Future<PodSessionCounter[]> f);

   public static class APIMetrics extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public MethodMetrics[] methodMetrics;
      public String serviceName;

      public void setMethodMetrics(MethodMetrics[] methodMetrics) {
         this.methodMetrics = methodMetrics;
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

      public void setApiMetrics(APIMetrics[] apiMetrics) {
         this.apiMetrics = apiMetrics;
      }

      public void setHostName(String hostName) {
         this.hostName = hostName;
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

      public void setConnectedSessions(Integer connectedSessions) {
         this.connectedSessions = connectedSessions;
      }

      public void setNumMachines(Integer numMachines) {
         this.numMachines = numMachines;
      }

      public void setOccupancy(Integer occupancy) {
         this.occupancy = occupancy;
      }
   }

   public static class EventSeverityCounter extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer errorCount;
      public Integer warningCount;
   }

   public static class GECounter extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer localCapacity;
      public Integer localConnectedSessions;
      public Integer localOccupancy;

      public void setLocalCapacity(Integer localCapacity) {
         this.localCapacity = localCapacity;
      }

      public void setLocalConnectedSessions(Integer localConnectedSessions) {
         this.localConnectedSessions = localConnectedSessions;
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
   }

   public static class MethodMetrics extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer count;
      public String methodName;

      public void setCount(Integer count) {
         this.count = count;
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
   }

   public static class SystemStatusCounter extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public EventSeverityCounter eventSeverityCounter;
      public HealthCounter healthCounter;
      public Integer problemRDSHostsCount;
      public Integer problemVcenterVmsCount;
      public Integer sessionsCount;

      public void setEventSeverityCounter(EventSeverityCounter eventSeverityCounter) {
         this.eventSeverityCounter = eventSeverityCounter;
      }

      public void setHealthCounter(HealthCounter healthCounter) {
         this.healthCounter = healthCounter;
      }
   }
}
