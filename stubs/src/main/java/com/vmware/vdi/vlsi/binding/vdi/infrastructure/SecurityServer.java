// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.entity.SecurityServerId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface SecurityServer extends ManagedObject {
   void get(@name("csId") SecurityServerId csId, Future<SecurityServerInfo> future);

   void list(Future<SecurityServerInfo[]> future);

   void update(@name("csId") SecurityServerId csId, @name("updateMap") MapEntry[] updateMap, Future<Void> future);

   public static class MessageSecurity extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String messageSecurityEnhancedModeSupported;
      public String messageSecurityMode;
      public String[] routerSslThumbprints;
   }

   public static class SecurityServerGeneral extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String version;
   }

   public static class SecurityServerInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public SecurityServerGeneral general;
      public MessageSecurity messageSecurity;
   }
}
