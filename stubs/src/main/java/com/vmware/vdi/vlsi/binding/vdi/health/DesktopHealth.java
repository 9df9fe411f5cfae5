// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.health;

import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

/**
 * Declares get, which passes the DesktopHealthInfo for a DesktopId to its Future. That record
 * carries identity, type, a health string and per-application status entries.
 */
public interface DesktopHealth extends ManagedObject {
   void get(DesktopId desktopId, Future<DesktopHealthInfo> f);

   public static class ApplicationStatusInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ApplicationId id;
      public String status;
   }

   public static class DesktopHealthInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public AccessGroupId accessGroup;
      public ApplicationStatusInfo[] applicationStatus;
      public Boolean enableAppRemoting;
      public String health;
      public DesktopId id;
      public String name;
      public String source;
      public String type;

      public void setAccessGroup(AccessGroupId accessGroup) {
         this.accessGroup = accessGroup;
      }

      public void setEnableAppRemoting(Boolean enableAppRemoting) {
         this.enableAppRemoting = enableAppRemoting;
      }

      public void setId(DesktopId id) {
         this.id = id;
      }

      public void setName(String name) {
         this.name = name;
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
}
