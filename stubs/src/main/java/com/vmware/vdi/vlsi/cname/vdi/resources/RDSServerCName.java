// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.resources;

import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.binding.vdi.resources.RDSServer;
import com.vmware.vdi.vlsi.cname.CName;

public class RDSServerCName {
   public static class AgentUpgradeInfoCName extends CName<RDSServer.AgentUpgradeInfo> {
      public final CName<String> agentUpgradeErrorMessage;
      public final CName<String> agentUpgradeResult;
      public final CName<String> agentUpgradeState;

      public AgentUpgradeInfoCName() {
         this("");
      }

      public AgentUpgradeInfoCName(String prefix) {
         super(prefix);
         this.agentUpgradeErrorMessage = new CName<>(child("agentUpgradeErrorMessage"));
         this.agentUpgradeResult = new CName<>(child("agentUpgradeResult"));
         this.agentUpgradeState = new CName<>(child("agentUpgradeState"));
      }
   }

   public static class MessageSecurityDataCName extends CName<RDSServer.MessageSecurityData> {
      public final CName<Boolean> messageSecurityEnhancedModeSupported;
      public final CName<String> messageSecurityMode;

      public MessageSecurityDataCName() {
         this("");
      }

      public MessageSecurityDataCName(String prefix) {
         super(prefix);
         this.messageSecurityEnhancedModeSupported = new CName<>(child("messageSecurityEnhancedModeSupported"));
         this.messageSecurityMode = new CName<>(child("messageSecurityMode"));
      }
   }

   public static class RDSServerAgentDataCName extends CName<RDSServer.RDSServerAgentData> {
      public final CName<String> agentBuildNumber;
      public final AgentUpgradeInfoCName agentUpgradeInfo;
      public final CName<String> agentVersion;
      public final CName<String> dnsName;
      public final CName<String> operatingSystem;
      public final CName<String> remoteExperienceAgentBuildNumber;
      public final CName<String> remoteExperienceAgentVersion;

      public RDSServerAgentDataCName() {
         this("");
      }

      public RDSServerAgentDataCName(String prefix) {
         super(prefix);
         this.agentBuildNumber = new CName<>(child("agentBuildNumber"));
         this.agentUpgradeInfo = new AgentUpgradeInfoCName(child("agentUpgradeInfo"));
         this.agentVersion = new CName<>(child("agentVersion"));
         this.dnsName = new CName<>(child("dnsName"));
         this.operatingSystem = new CName<>(child("operatingSystem"));
         this.remoteExperienceAgentBuildNumber = new CName<>(child("remoteExperienceAgentBuildNumber"));
         this.remoteExperienceAgentVersion = new CName<>(child("remoteExperienceAgentVersion"));
      }
   }

   public static class RDSServerBaseCName extends CName<RDSServer.RDSServerBase> {
      public final CName<AccessGroupId> accessGroup;
      public final CName<String> description;
      public final CName<DesktopId> desktop;
      public final CName<FarmId> farm;
      public final CName<String> name;

      public RDSServerBaseCName() {
         this("");
      }

      public RDSServerBaseCName(String prefix) {
         super(prefix);
         this.accessGroup = new CName<>(child("accessGroup"));
         this.description = new CName<>(child("description"));
         this.desktop = new CName<>(child("desktop"));
         this.farm = new CName<>(child("farm"));
         this.name = new CName<>(child("name"));
      }
   }

   public static class RDSServerInfoCName extends CName<RDSServer.RDSServerInfo> {
      public final RDSServerAgentDataCName agentData;
      public final RDSServerBaseCName base;
      public final MessageSecurityDataCName messageSecurityData;
      public final RdsServerMaintenanceDataCName rdsServerMaintenanceData;
      public final CName<String> refId;
      public final RuntimeDataCName runtimeData;
      public final RDSServerSettingsCName settings;

      public RDSServerInfoCName() {
         this("");
      }

      public RDSServerInfoCName(String prefix) {
         super(prefix);
         this.agentData = new RDSServerAgentDataCName(child("agentData"));
         this.base = new RDSServerBaseCName(child("base"));
         this.messageSecurityData = new MessageSecurityDataCName(child("messageSecurityData"));
         this.rdsServerMaintenanceData = new RdsServerMaintenanceDataCName(child("rdsServerMaintenanceData"));
         this.refId = new CName<>(child("refId"));
         this.runtimeData = new RuntimeDataCName(child("runtimeData"));
         this.settings = new RDSServerSettingsCName(child("settings"));
      }
   }

   public static class RDSServerSettingsCName extends CName<RDSServer.RDSServerSettings> {
      public final CName<Boolean> enabled;

      public RDSServerSettingsCName() {
         this("");
      }

      public RDSServerSettingsCName(String prefix) {
         super(prefix);
         this.enabled = new CName<>(child("enabled"));
      }
   }

   public static class RDSServerStateViewCName extends CName<RDSServer.RDSServerStateView> {
      public final CName<String> agentId;
      public final CName<DesktopId> desktop;
      public final CName<String> dnsName;
      public final CName<FarmId> farm;
      public final CName<String> ipV4;
      public final CName<String> ipV6;
      public final CName<String> machinePowerState;
      public final CName<String> status;

      public RDSServerStateViewCName() {
         this("");
      }

      public RDSServerStateViewCName(String prefix) {
         super(prefix);
         this.agentId = new CName<>(child("agentId"));
         this.desktop = new CName<>(child("desktop"));
         this.dnsName = new CName<>(child("dnsName"));
         this.farm = new CName<>(child("farm"));
         this.ipV4 = new CName<>(child("ipV4"));
         this.ipV6 = new CName<>(child("ipV6"));
         this.machinePowerState = new CName<>(child("machinePowerState"));
         this.status = new CName<>(child("status"));
      }
   }

   public static class RDSServerSummaryViewCName extends CName<RDSServer.RDSServerSummaryView> {
      public final RDSServerAgentDataCName agentData;
      public final RDSServerBaseCName base;
      public final MessageSecurityDataCName messageSecurityData;
      public final CName<String> refId;
      public final RuntimeDataCName runtimeData;
      public final RDSServerSettingsCName settings;

      public RDSServerSummaryViewCName() {
         this("");
      }

      public RDSServerSummaryViewCName(String prefix) {
         super(prefix);
         this.agentData = new RDSServerAgentDataCName(child("agentData"));
         this.base = new RDSServerBaseCName(child("base"));
         this.messageSecurityData = new MessageSecurityDataCName(child("messageSecurityData"));
         this.refId = new CName<>(child("refId"));
         this.runtimeData = new RuntimeDataCName(child("runtimeData"));
         this.settings = new RDSServerSettingsCName(child("settings"));
      }
   }

   public static class RdsServerMaintenanceDataCName extends CName<RDSServer.RdsServerMaintenanceData> {
      public final CName<String> baseImagePath;
      public final CName<String> baseImageSnapshotPath;
      public final CName<String> logOffSetting;
      public final CName<String> operation;
      public final CName<String> operationState;
      public final CName<String> pendingBaseImagePath;
      public final CName<String> pendingBaseImageSnapshotPath;

      public RdsServerMaintenanceDataCName() {
         this("");
      }

      public RdsServerMaintenanceDataCName(String prefix) {
         super(prefix);
         this.baseImagePath = new CName<>(child("baseImagePath"));
         this.baseImageSnapshotPath = new CName<>(child("baseImageSnapshotPath"));
         this.logOffSetting = new CName<>(child("logOffSetting"));
         this.operation = new CName<>(child("operation"));
         this.operationState = new CName<>(child("operationState"));
         this.pendingBaseImagePath = new CName<>(child("pendingBaseImagePath"));
         this.pendingBaseImageSnapshotPath = new CName<>(child("pendingBaseImageSnapshotPath"));
      }
   }

   public static class RuntimeDataCName extends CName<RDSServer.RuntimeData> {
      public final CName<Integer> loadIndex;
      public final CName<String> loadPreference;
      public final CName<Long> sessionCount;
      public final CName<String> status;

      public RuntimeDataCName() {
         this("");
      }

      public RuntimeDataCName(String prefix) {
         super(prefix);
         this.loadIndex = new CName<>(child("loadIndex"));
         this.loadPreference = new CName<>(child("loadPreference"));
         this.sessionCount = new CName<>(child("sessionCount"));
         this.status = new CName<>(child("status"));
      }
   }
}
