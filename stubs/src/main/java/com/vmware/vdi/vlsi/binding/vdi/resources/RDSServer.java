// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.resources;

import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.RDSServerId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

/**
 * Declares a managed object for RDS servers, where every call returns nothing and delivers its
 * result through the trailing Future. Registering a server yields an id with a pairing token; the
 * other calls read, update, recover or delete a server by id. The nested types are serializable
 * data records with public fields. Info and summary views share the same sub-records (agent, base,
 * runtime, settings, security, network labels), and the summary adds farm and desktop names. The
 * state-count records hold plain int totals for each state.
 */
public interface RDSServer extends ManagedObject {
   void delete(RDSServerId rdsServerId, Future<Void> f);

   void get(RDSServerId rdsServerId, Future<RDSServerInfo> f);

   void getRDSServerStateCounts(Future<RDSServerStateCount> f);

   void getSummaryView(RDSServerId rdsServerId, Future<RDSServerSummaryView> f);

   void recover(RDSServerId rdsServerId, Future<Void> f);

   void recoverMachines(RDSServerId[] rdsServerIds, Future<Void> f);

   void register(RegisterSpec spec, Future<RegisterResult> f);

   void update(@name("rdsServerId") RDSServerId rdsServerId, @name("updates") MapEntry[] updates, Future<Void> f);

   public static class AgentMaxSessionsData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer maxSessionsSeenByAgent;
      public String maxSessionsType;
   }

   public static class AgentUpgradeInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String agentUpgradeErrorMessage;
      public String agentUpgradeResult;
      public String agentUpgradeState;
   }

   public static class MessageSecurityData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean messageSecurityEnhancedModeSupported;
      public String messageSecurityMode;
   }

   public static class NetworkLabelData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String networkLabelName;
      public String nicName;
   }

   public static class PreparedCount extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public int available;
      public int provisioned;
   }

   public static class ProblemCount extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public int agentDisabled;
      public int agentUnreachable;
      public int alreadyUsed;
      public int blockedAgentVersion;
      public int configError;
      public int domainFailure;
      public int error;
      public int invalidIp;
      public int needReboot;
      public int protocolFailure;
      public int provisioningError;
      public int unknown;
   }

   public static class RDSServerAgentData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String agentBuildNumber;
      public AgentUpgradeInfo agentUpgradeInfo;
      public String agentVersion;
      public String dnsName;
      public String operatingSystem;
      public String remoteExperienceAgentBuildNumber;
      public String remoteExperienceAgentVersion;
   }

   public static class RDSServerBase extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public AccessGroupId accessGroup;
      public String description;
      public DesktopId desktop;
      public FarmId farm;
      public String name;
   }

   public static class RDSServerInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public RDSServerAgentData agentData;
      public RDSServerBase base;
      public RDSServerId id;
      public MessageSecurityData messageSecurityData;
      public NetworkLabelData[] networkLabels;
      public RdsServerMaintenanceData rdsServerMaintenanceData;
      public String refId;
      public RuntimeData runtimeData;
      public RDSServerSettings settings;

      public void setId(RDSServerId id) {
         this.id = id;
      }
   }

   public static class RDSServerSessionSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer maxSessionsSetByAdmin;
      public String maxSessionsType;
   }

   public static class RDSServerSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public AgentMaxSessionsData agentMaxSessionsData;
      public Boolean enabled;
      public RDSServerSessionSettings sessionSettings;
   }

   public static class RDSServerStateCount extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public PreparedCount preparedCount;
      public ProblemCount problemCount;
      public UnderConstructionCount underConstructionCount;
   }

   public static class RDSServerStateView extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String agentId;
      public DesktopId desktop;
      public String dnsName;
      public FarmId farm;
      public RDSServerId id;
      public String ipV4;
      public String ipV6;
      public String machinePowerState;
      public String status;

      public void setId(RDSServerId id) {
         this.id = id;
      }
   }

   public static class RDSServerSummaryData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String desktopName;
      public String farmName;
      public String farmType;

      public void setFarmType(String farmType) {
         this.farmType = farmType;
      }
   }

   public static class RDSServerSummaryView extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public RDSServerAgentData agentData;
      public RDSServerBase base;
      public RDSServerId id;
      public MessageSecurityData messageSecurityData;
      public NetworkLabelData[] networkLabels;
      public String refId;
      public RuntimeData runtimeData;
      public RDSServerSettings settings;
      public RDSServerSummaryData summaryData;

      public void setId(RDSServerId id) {
         this.id = id;
      }

      public RDSServerSummaryData getSummaryData() {
         return summaryData;
      }
   }

   public static class RdsServerMaintenanceData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String baseImagePath;
      public String baseImageSnapshotPath;
      public String imageManagementStreamName;
      public String imageManagementTagName;
      public String logOffSetting;
      public String operation;
      public String operationState;
      public String pendingBaseImagePath;
      public String pendingBaseImageSnapshotPath;
      public String pendingImageManagementStreamName;
      public String pendingImageManagementTagName;

      public void setImageManagementStreamName(String imageManagementStreamName) {
         this.imageManagementStreamName = imageManagementStreamName;
      }

      public void setImageManagementTagName(String imageManagementTagName) {
         this.imageManagementTagName = imageManagementTagName;
      }

      public void setPendingBaseImagePath(String pendingBaseImagePath) {
         this.pendingBaseImagePath = pendingBaseImagePath;
      }

      public void setPendingBaseImageSnapshotPath(String pendingBaseImageSnapshotPath) {
         this.pendingBaseImageSnapshotPath = pendingBaseImageSnapshotPath;
      }

      public void setPendingImageManagementStreamName(String pendingImageManagementStreamName) {
         this.pendingImageManagementStreamName = pendingImageManagementStreamName;
      }

      public void setPendingImageManagementTagName(String pendingImageManagementTagName) {
         this.pendingImageManagementTagName = pendingImageManagementTagName;
      }
   }

   public static class RegisterResult extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public RDSServerId id;
      public String pairingToken;

      public RegisterResult() {
      }

      public RegisterResult(RDSServerId id, String pairingToken) {
         this.id = id;
         this.pairingToken = pairingToken;
      }
   }

   public static class RegisterSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String dnsName;
      public FarmId farm;
      public String operatingSystem;
      public String source;
   }

   public static class RuntimeData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer loadIndex;
      public String loadPreference;
      public Long sessionCount;
      public String status;
   }

   public static class UnderConstructionCount extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public int customizing;
      public int deleting;
      public int disableProgress;
      public int disabled;
      public int drainModeEnabled;
      public int drainModeRestart;
      public int maintenance;
      public int provisioning;
      public int startupProgress;
      public int validating;
      public int waitForAgent;
      public int waitForHybridDomainJoin;
   }
}
