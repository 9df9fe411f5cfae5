// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.health;

import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.RDSServerId;
import com.vmware.vdi.vlsi.binding.vdi.resources.RDSServer;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

/**
 * Declares get, which passes the FarmHealthInfo for a FarmId to its Future. That record lists
 * per-RDS-server health, with load index, sessions and settings, and missing applications at farm
 * and server level. RDSServerHealthInfo.numSessions is a primitive int, so it is 0 when unset
 * rather than null.
 */
public interface FarmHealth extends ManagedObject {
   void get(FarmId farmId, Future<FarmHealthInfo> f);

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

      public void setAccessGroup(AccessGroupId accessGroup) {
         this.accessGroup = accessGroup;
      }

      public void setId(FarmId id) {
         this.id = id;
      }

      public void setName(String name) {
         this.name = name;
      }

      public void setNumApplications(Integer numApplications) {
         this.numApplications = numApplications;
      }

      public void setRefId(String refId) {
         this.refId = refId;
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

      public Integer getLoadIndex() {
         return loadIndex;
      }
   }
}
