// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.resources;

import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.RDSServerId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface RDSServer extends ManagedObject {
   void delete(RDSServerId rdsServerId, Future<Void> f);

   void get(RDSServerId rdsServerId, Future<RDSServerInfo> f);

   void getRDSServerStateCounts(Future<RDSServerStateCount> f);

   void getSummaryView(RDSServerId rdsServerId, Future<RDSServerSummaryView> f);

   void recover(RDSServerId rdsServerId, Future<Void> f);

   void recoverMachines(RDSServerId[] rdsServerIds, Future<Void> f);

   void register(RegisterSpec spec, Future<RegisterResult> f);

   void update(RDSServerId rdsServerId, MapEntry[] updates, Future<Void> f);

   public static class AgentMaxSessionsData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer maxSessionsSeenByAgent;
      public String maxSessionsType;

      public Integer getMaxSessionsSeenByAgent() {
         return maxSessionsSeenByAgent;
      }

      public void setMaxSessionsSeenByAgent(Integer maxSessionsSeenByAgent) {
         this.maxSessionsSeenByAgent = maxSessionsSeenByAgent;
      }

      public String getMaxSessionsType() {
         return maxSessionsType;
      }

      public void setMaxSessionsType(String maxSessionsType) {
         this.maxSessionsType = maxSessionsType;
      }
   }

   public static class AgentUpgradeInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String agentUpgradeErrorMessage;
      public String agentUpgradeResult;
      public String agentUpgradeState;

      public String getAgentUpgradeErrorMessage() {
         return agentUpgradeErrorMessage;
      }

      public void setAgentUpgradeErrorMessage(String agentUpgradeErrorMessage) {
         this.agentUpgradeErrorMessage = agentUpgradeErrorMessage;
      }

      public String getAgentUpgradeResult() {
         return agentUpgradeResult;
      }

      public void setAgentUpgradeResult(String agentUpgradeResult) {
         this.agentUpgradeResult = agentUpgradeResult;
      }

      public String getAgentUpgradeState() {
         return agentUpgradeState;
      }

      public void setAgentUpgradeState(String agentUpgradeState) {
         this.agentUpgradeState = agentUpgradeState;
      }
   }

   public static class MessageSecurityData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean messageSecurityEnhancedModeSupported;
      public String messageSecurityMode;

      public Boolean getMessageSecurityEnhancedModeSupported() {
         return messageSecurityEnhancedModeSupported;
      }

      public void setMessageSecurityEnhancedModeSupported(Boolean messageSecurityEnhancedModeSupported) {
         this.messageSecurityEnhancedModeSupported = messageSecurityEnhancedModeSupported;
      }

      public String getMessageSecurityMode() {
         return messageSecurityMode;
      }

      public void setMessageSecurityMode(String messageSecurityMode) {
         this.messageSecurityMode = messageSecurityMode;
      }
   }

   public static class NetworkLabelData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String networkLabelName;
      public String nicName;

      public String getNetworkLabelName() {
         return networkLabelName;
      }

      public void setNetworkLabelName(String networkLabelName) {
         this.networkLabelName = networkLabelName;
      }

      public String getNicName() {
         return nicName;
      }

      public void setNicName(String nicName) {
         this.nicName = nicName;
      }
   }

   public static class PreparedCount extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public int available;
      public int provisioned;

      public int getAvailable() {
         return available;
      }

      public void setAvailable(int available) {
         this.available = available;
      }

      public int getProvisioned() {
         return provisioned;
      }

      public void setProvisioned(int provisioned) {
         this.provisioned = provisioned;
      }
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

      public int getAgentDisabled() {
         return agentDisabled;
      }

      public void setAgentDisabled(int agentDisabled) {
         this.agentDisabled = agentDisabled;
      }

      public int getAgentUnreachable() {
         return agentUnreachable;
      }

      public void setAgentUnreachable(int agentUnreachable) {
         this.agentUnreachable = agentUnreachable;
      }

      public int getAlreadyUsed() {
         return alreadyUsed;
      }

      public void setAlreadyUsed(int alreadyUsed) {
         this.alreadyUsed = alreadyUsed;
      }

      public int getBlockedAgentVersion() {
         return blockedAgentVersion;
      }

      public void setBlockedAgentVersion(int blockedAgentVersion) {
         this.blockedAgentVersion = blockedAgentVersion;
      }

      public int getConfigError() {
         return configError;
      }

      public void setConfigError(int configError) {
         this.configError = configError;
      }

      public int getDomainFailure() {
         return domainFailure;
      }

      public void setDomainFailure(int domainFailure) {
         this.domainFailure = domainFailure;
      }

      public int getError() {
         return error;
      }

      public void setError(int error) {
         this.error = error;
      }

      public int getInvalidIp() {
         return invalidIp;
      }

      public void setInvalidIp(int invalidIp) {
         this.invalidIp = invalidIp;
      }

      public int getNeedReboot() {
         return needReboot;
      }

      public void setNeedReboot(int needReboot) {
         this.needReboot = needReboot;
      }

      public int getProtocolFailure() {
         return protocolFailure;
      }

      public void setProtocolFailure(int protocolFailure) {
         this.protocolFailure = protocolFailure;
      }

      public int getProvisioningError() {
         return provisioningError;
      }

      public void setProvisioningError(int provisioningError) {
         this.provisioningError = provisioningError;
      }

      public int getUnknown() {
         return unknown;
      }

      public void setUnknown(int unknown) {
         this.unknown = unknown;
      }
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

      public String getAgentBuildNumber() {
         return agentBuildNumber;
      }

      public void setAgentBuildNumber(String agentBuildNumber) {
         this.agentBuildNumber = agentBuildNumber;
      }

      public AgentUpgradeInfo getAgentUpgradeInfo() {
         return agentUpgradeInfo;
      }

      public void setAgentUpgradeInfo(AgentUpgradeInfo agentUpgradeInfo) {
         this.agentUpgradeInfo = agentUpgradeInfo;
      }

      public String getAgentVersion() {
         return agentVersion;
      }

      public void setAgentVersion(String agentVersion) {
         this.agentVersion = agentVersion;
      }

      public String getDnsName() {
         return dnsName;
      }

      public void setDnsName(String dnsName) {
         this.dnsName = dnsName;
      }

      public String getOperatingSystem() {
         return operatingSystem;
      }

      public void setOperatingSystem(String operatingSystem) {
         this.operatingSystem = operatingSystem;
      }

      public String getRemoteExperienceAgentBuildNumber() {
         return remoteExperienceAgentBuildNumber;
      }

      public void setRemoteExperienceAgentBuildNumber(String remoteExperienceAgentBuildNumber) {
         this.remoteExperienceAgentBuildNumber = remoteExperienceAgentBuildNumber;
      }

      public String getRemoteExperienceAgentVersion() {
         return remoteExperienceAgentVersion;
      }

      public void setRemoteExperienceAgentVersion(String remoteExperienceAgentVersion) {
         this.remoteExperienceAgentVersion = remoteExperienceAgentVersion;
      }
   }

   public static class RDSServerBase extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public AccessGroupId accessGroup;
      public String description;
      public DesktopId desktop;
      public FarmId farm;
      public String name;

      public AccessGroupId getAccessGroup() {
         return accessGroup;
      }

      public void setAccessGroup(AccessGroupId accessGroup) {
         this.accessGroup = accessGroup;
      }

      public String getDescription() {
         return description;
      }

      public void setDescription(String description) {
         this.description = description;
      }

      public DesktopId getDesktop() {
         return desktop;
      }

      public void setDesktop(DesktopId desktop) {
         this.desktop = desktop;
      }

      public FarmId getFarm() {
         return farm;
      }

      public void setFarm(FarmId farm) {
         this.farm = farm;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }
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

      public RDSServerAgentData getAgentData() {
         return agentData;
      }

      public void setAgentData(RDSServerAgentData agentData) {
         this.agentData = agentData;
      }

      public RDSServerBase getBase() {
         return base;
      }

      public void setBase(RDSServerBase base) {
         this.base = base;
      }

      public RDSServerId getId() {
         return id;
      }

      public void setId(RDSServerId id) {
         this.id = id;
      }

      public MessageSecurityData getMessageSecurityData() {
         return messageSecurityData;
      }

      public void setMessageSecurityData(MessageSecurityData messageSecurityData) {
         this.messageSecurityData = messageSecurityData;
      }

      public NetworkLabelData[] getNetworkLabels() {
         return networkLabels;
      }

      public void setNetworkLabels(NetworkLabelData[] networkLabels) {
         this.networkLabels = networkLabels;
      }

      public RdsServerMaintenanceData getRdsServerMaintenanceData() {
         return rdsServerMaintenanceData;
      }

      public void setRdsServerMaintenanceData(RdsServerMaintenanceData rdsServerMaintenanceData) {
         this.rdsServerMaintenanceData = rdsServerMaintenanceData;
      }

      public String getRefId() {
         return refId;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }

      public RuntimeData getRuntimeData() {
         return runtimeData;
      }

      public void setRuntimeData(RuntimeData runtimeData) {
         this.runtimeData = runtimeData;
      }

      public RDSServerSettings getSettings() {
         return settings;
      }

      public void setSettings(RDSServerSettings settings) {
         this.settings = settings;
      }
   }

   public static class RDSServerSessionSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer maxSessionsSetByAdmin;
      public String maxSessionsType;

      public Integer getMaxSessionsSetByAdmin() {
         return maxSessionsSetByAdmin;
      }

      public void setMaxSessionsSetByAdmin(Integer maxSessionsSetByAdmin) {
         this.maxSessionsSetByAdmin = maxSessionsSetByAdmin;
      }

      public String getMaxSessionsType() {
         return maxSessionsType;
      }

      public void setMaxSessionsType(String maxSessionsType) {
         this.maxSessionsType = maxSessionsType;
      }
   }

   public static class RDSServerSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public AgentMaxSessionsData agentMaxSessionsData;
      public Boolean enabled;
      public RDSServerSessionSettings sessionSettings;

      public AgentMaxSessionsData getAgentMaxSessionsData() {
         return agentMaxSessionsData;
      }

      public void setAgentMaxSessionsData(AgentMaxSessionsData agentMaxSessionsData) {
         this.agentMaxSessionsData = agentMaxSessionsData;
      }

      public Boolean getEnabled() {
         return enabled;
      }

      public void setEnabled(Boolean enabled) {
         this.enabled = enabled;
      }

      public RDSServerSessionSettings getSessionSettings() {
         return sessionSettings;
      }

      public void setSessionSettings(RDSServerSessionSettings sessionSettings) {
         this.sessionSettings = sessionSettings;
      }
   }

   public static class RDSServerStateCount extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public PreparedCount preparedCount;
      public ProblemCount problemCount;
      public UnderConstructionCount underConstructionCount;

      public PreparedCount getPreparedCount() {
         return preparedCount;
      }

      public void setPreparedCount(PreparedCount preparedCount) {
         this.preparedCount = preparedCount;
      }

      public ProblemCount getProblemCount() {
         return problemCount;
      }

      public void setProblemCount(ProblemCount problemCount) {
         this.problemCount = problemCount;
      }

      public UnderConstructionCount getUnderConstructionCount() {
         return underConstructionCount;
      }

      public void setUnderConstructionCount(UnderConstructionCount underConstructionCount) {
         this.underConstructionCount = underConstructionCount;
      }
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

      public String getAgentId() {
         return agentId;
      }

      public void setAgentId(String agentId) {
         this.agentId = agentId;
      }

      public DesktopId getDesktop() {
         return desktop;
      }

      public void setDesktop(DesktopId desktop) {
         this.desktop = desktop;
      }

      public String getDnsName() {
         return dnsName;
      }

      public void setDnsName(String dnsName) {
         this.dnsName = dnsName;
      }

      public FarmId getFarm() {
         return farm;
      }

      public void setFarm(FarmId farm) {
         this.farm = farm;
      }

      public RDSServerId getId() {
         return id;
      }

      public void setId(RDSServerId id) {
         this.id = id;
      }

      public String getIpV4() {
         return ipV4;
      }

      public void setIpV4(String ipV4) {
         this.ipV4 = ipV4;
      }

      public String getIpV6() {
         return ipV6;
      }

      public void setIpV6(String ipV6) {
         this.ipV6 = ipV6;
      }

      public String getMachinePowerState() {
         return machinePowerState;
      }

      public void setMachinePowerState(String machinePowerState) {
         this.machinePowerState = machinePowerState;
      }

      public String getStatus() {
         return status;
      }

      public void setStatus(String status) {
         this.status = status;
      }
   }

   public static class RDSServerSummaryData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String desktopName;
      public String farmName;
      public String farmType;

      public String getDesktopName() {
         return desktopName;
      }

      public void setDesktopName(String desktopName) {
         this.desktopName = desktopName;
      }

      public String getFarmName() {
         return farmName;
      }

      public void setFarmName(String farmName) {
         this.farmName = farmName;
      }

      public String getFarmType() {
         return farmType;
      }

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

      public RDSServerAgentData getAgentData() {
         return agentData;
      }

      public void setAgentData(RDSServerAgentData agentData) {
         this.agentData = agentData;
      }

      public RDSServerBase getBase() {
         return base;
      }

      public void setBase(RDSServerBase base) {
         this.base = base;
      }

      public RDSServerId getId() {
         return id;
      }

      public void setId(RDSServerId id) {
         this.id = id;
      }

      public MessageSecurityData getMessageSecurityData() {
         return messageSecurityData;
      }

      public void setMessageSecurityData(MessageSecurityData messageSecurityData) {
         this.messageSecurityData = messageSecurityData;
      }

      public NetworkLabelData[] getNetworkLabels() {
         return networkLabels;
      }

      public void setNetworkLabels(NetworkLabelData[] networkLabels) {
         this.networkLabels = networkLabels;
      }

      public String getRefId() {
         return refId;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }

      public RuntimeData getRuntimeData() {
         return runtimeData;
      }

      public void setRuntimeData(RuntimeData runtimeData) {
         this.runtimeData = runtimeData;
      }

      public RDSServerSettings getSettings() {
         return settings;
      }

      public void setSettings(RDSServerSettings settings) {
         this.settings = settings;
      }

      public RDSServerSummaryData getSummaryData() {
         return summaryData;
      }

      public void setSummaryData(RDSServerSummaryData summaryData) {
         this.summaryData = summaryData;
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

      public String getBaseImagePath() {
         return baseImagePath;
      }

      public void setBaseImagePath(String baseImagePath) {
         this.baseImagePath = baseImagePath;
      }

      public String getBaseImageSnapshotPath() {
         return baseImageSnapshotPath;
      }

      public void setBaseImageSnapshotPath(String baseImageSnapshotPath) {
         this.baseImageSnapshotPath = baseImageSnapshotPath;
      }

      public String getImageManagementStreamName() {
         return imageManagementStreamName;
      }

      public void setImageManagementStreamName(String imageManagementStreamName) {
         this.imageManagementStreamName = imageManagementStreamName;
      }

      public String getImageManagementTagName() {
         return imageManagementTagName;
      }

      public void setImageManagementTagName(String imageManagementTagName) {
         this.imageManagementTagName = imageManagementTagName;
      }

      public String getLogOffSetting() {
         return logOffSetting;
      }

      public void setLogOffSetting(String logOffSetting) {
         this.logOffSetting = logOffSetting;
      }

      public String getOperation() {
         return operation;
      }

      public void setOperation(String operation) {
         this.operation = operation;
      }

      public String getOperationState() {
         return operationState;
      }

      public void setOperationState(String operationState) {
         this.operationState = operationState;
      }

      public String getPendingBaseImagePath() {
         return pendingBaseImagePath;
      }

      public void setPendingBaseImagePath(String pendingBaseImagePath) {
         this.pendingBaseImagePath = pendingBaseImagePath;
      }

      public String getPendingBaseImageSnapshotPath() {
         return pendingBaseImageSnapshotPath;
      }

      public void setPendingBaseImageSnapshotPath(String pendingBaseImageSnapshotPath) {
         this.pendingBaseImageSnapshotPath = pendingBaseImageSnapshotPath;
      }

      public String getPendingImageManagementStreamName() {
         return pendingImageManagementStreamName;
      }

      public void setPendingImageManagementStreamName(String pendingImageManagementStreamName) {
         this.pendingImageManagementStreamName = pendingImageManagementStreamName;
      }

      public String getPendingImageManagementTagName() {
         return pendingImageManagementTagName;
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

      public RDSServerId getId() {
         return id;
      }

      public void setId(RDSServerId id) {
         this.id = id;
      }

      public String getPairingToken() {
         return pairingToken;
      }

      public void setPairingToken(String pairingToken) {
         this.pairingToken = pairingToken;
      }
   }

   public static class RegisterSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String dnsName;
      public FarmId farm;
      public String operatingSystem;
      public String source;

      public String getDnsName() {
         return dnsName;
      }

      public void setDnsName(String dnsName) {
         this.dnsName = dnsName;
      }

      public FarmId getFarm() {
         return farm;
      }

      public void setFarm(FarmId farm) {
         this.farm = farm;
      }

      public String getOperatingSystem() {
         return operatingSystem;
      }

      public void setOperatingSystem(String operatingSystem) {
         this.operatingSystem = operatingSystem;
      }

      public String getSource() {
         return source;
      }

      public void setSource(String source) {
         this.source = source;
      }
   }

   public static class RuntimeData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer loadIndex;
      public String loadPreference;
      public Long sessionCount;
      public String status;

      public Integer getLoadIndex() {
         return loadIndex;
      }

      public void setLoadIndex(Integer loadIndex) {
         this.loadIndex = loadIndex;
      }

      public String getLoadPreference() {
         return loadPreference;
      }

      public void setLoadPreference(String loadPreference) {
         this.loadPreference = loadPreference;
      }

      public Long getSessionCount() {
         return sessionCount;
      }

      public void setSessionCount(Long sessionCount) {
         this.sessionCount = sessionCount;
      }

      public String getStatus() {
         return status;
      }

      public void setStatus(String status) {
         this.status = status;
      }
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

      public int getCustomizing() {
         return customizing;
      }

      public void setCustomizing(int customizing) {
         this.customizing = customizing;
      }

      public int getDeleting() {
         return deleting;
      }

      public void setDeleting(int deleting) {
         this.deleting = deleting;
      }

      public int getDisableProgress() {
         return disableProgress;
      }

      public void setDisableProgress(int disableProgress) {
         this.disableProgress = disableProgress;
      }

      public int getDisabled() {
         return disabled;
      }

      public void setDisabled(int disabled) {
         this.disabled = disabled;
      }

      public int getDrainModeEnabled() {
         return drainModeEnabled;
      }

      public void setDrainModeEnabled(int drainModeEnabled) {
         this.drainModeEnabled = drainModeEnabled;
      }

      public int getDrainModeRestart() {
         return drainModeRestart;
      }

      public void setDrainModeRestart(int drainModeRestart) {
         this.drainModeRestart = drainModeRestart;
      }

      public int getMaintenance() {
         return maintenance;
      }

      public void setMaintenance(int maintenance) {
         this.maintenance = maintenance;
      }

      public int getProvisioning() {
         return provisioning;
      }

      public void setProvisioning(int provisioning) {
         this.provisioning = provisioning;
      }

      public int getStartupProgress() {
         return startupProgress;
      }

      public void setStartupProgress(int startupProgress) {
         this.startupProgress = startupProgress;
      }

      public int getValidating() {
         return validating;
      }

      public void setValidating(int validating) {
         this.validating = validating;
      }

      public int getWaitForAgent() {
         return waitForAgent;
      }

      public void setWaitForAgent(int waitForAgent) {
         this.waitForAgent = waitForAgent;
      }

      public int getWaitForHybridDomainJoin() {
         return waitForHybridDomainJoin;
      }

      public void setWaitForHybridDomainJoin(int waitForHybridDomainJoin) {
         this.waitForHybridDomainJoin = waitForHybridDomainJoin;
      }
   }
}
