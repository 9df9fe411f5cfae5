// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.health;

import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.RDSServerId;
import com.vmware.vdi.vlsi.binding.vdi.resources.RDSServer;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface FarmHealth extends ManagedObject {
   public static class FarmHealthInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public AccessGroupId accessGroup;
      public Boolean avmAccessible;
      public String health;
      public FarmId id;
      public MissingApplicationInfo[] missingAVApplications;
      public String name;
      public Integer numApplications;
      public RDSServerHealthInfo[] rdsServerHealth;
      public String refId;
      public String source;
      public String type;

      public AccessGroupId getAccessGroup() {
         return accessGroup;
      }

      public void setAccessGroup(AccessGroupId accessGroup) {
         this.accessGroup = accessGroup;
      }

      public Boolean getAvmAccessible() {
         return avmAccessible;
      }

      public void setAvmAccessible(Boolean avmAccessible) {
         this.avmAccessible = avmAccessible;
      }

      public String getHealth() {
         return health;
      }

      public void setHealth(String health) {
         this.health = health;
      }

      public FarmId getId() {
         return id;
      }

      public void setId(FarmId id) {
         this.id = id;
      }

      public MissingApplicationInfo[] getMissingAVApplications() {
         return missingAVApplications;
      }

      public void setMissingAVApplications(MissingApplicationInfo[] missingAVApplications) {
         this.missingAVApplications = missingAVApplications;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public Integer getNumApplications() {
         return numApplications;
      }

      public void setNumApplications(Integer numApplications) {
         this.numApplications = numApplications;
      }

      public RDSServerHealthInfo[] getRdsServerHealth() {
         return rdsServerHealth;
      }

      public void setRdsServerHealth(RDSServerHealthInfo[] rdsServerHealth) {
         this.rdsServerHealth = rdsServerHealth;
      }

      public String getRefId() {
         return refId;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }

      public String getSource() {
         return source;
      }

      public void setSource(String source) {
         this.source = source;
      }

      public String getType() {
         return type;
      }

      public void setType(String type) {
         this.type = type;
      }
   }

   public static class MissingApplicationInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String executablePath;
      public ApplicationId id;
      public String name;

      public String getExecutablePath() {
         return executablePath;
      }

      public void setExecutablePath(String executablePath) {
         this.executablePath = executablePath;
      }

      public ApplicationId getId() {
         return id;
      }

      public void setId(ApplicationId id) {
         this.id = id;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }
   }

   public static class RDSServerHealthInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String agentBuildNumber;
      public String agentVersion;
      public Boolean available;
      public String health;
      public RDSServerId id;
      public Integer loadIndex;
      public String loadPreference;
      public MissingApplicationInfo[] missingApplications;
      public String name;
      public int numSessions;
      public String operatingSystem;
      public String refId;
      public RDSServer.RDSServerSessionSettings sessionSettings;
      public String status;

      public String getAgentBuildNumber() {
         return agentBuildNumber;
      }

      public void setAgentBuildNumber(String agentBuildNumber) {
         this.agentBuildNumber = agentBuildNumber;
      }

      public String getAgentVersion() {
         return agentVersion;
      }

      public void setAgentVersion(String agentVersion) {
         this.agentVersion = agentVersion;
      }

      public Boolean getAvailable() {
         return available;
      }

      public void setAvailable(Boolean available) {
         this.available = available;
      }

      public String getHealth() {
         return health;
      }

      public void setHealth(String health) {
         this.health = health;
      }

      public RDSServerId getId() {
         return id;
      }

      public void setId(RDSServerId id) {
         this.id = id;
      }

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

      public MissingApplicationInfo[] getMissingApplications() {
         return missingApplications;
      }

      public void setMissingApplications(MissingApplicationInfo[] missingApplications) {
         this.missingApplications = missingApplications;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public int getNumSessions() {
         return numSessions;
      }

      public void setNumSessions(int numSessions) {
         this.numSessions = numSessions;
      }

      public String getOperatingSystem() {
         return operatingSystem;
      }

      public void setOperatingSystem(String operatingSystem) {
         this.operatingSystem = operatingSystem;
      }

      public String getRefId() {
         return refId;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }

      public RDSServer.RDSServerSessionSettings getSessionSettings() {
         return sessionSettings;
      }

      public void setSessionSettings(RDSServer.RDSServerSessionSettings sessionSettings) {
         this.sessionSettings = sessionSettings;
      }

      public String getStatus() {
         return status;
      }

      public void setStatus(String status) {
         this.status = status;
      }
   }
}
