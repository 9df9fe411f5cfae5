// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.entity.RCXClientId;
import com.vmware.vdi.vlsi.binding.vdi.entity.RCXServerId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface RCX extends ManagedObject {
   void listServers(Future<RCXServerInfo[]> f);

   void registerClient(@name("spec") RCXClientSpec spec, Future<RCXClientId> f);

   void unregisterClient(@name("id") RCXClientId id, Future<Void> f);

   void updateClient(@name("id") RCXClientId id, @name("updateMap") MapEntry[] updateMap, Future<Void> f);

   public static class RCXClientSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String address;
      public RCXClientId name;
      public String thumbprints;

      public RCXClientId getName() {
         return name;
      }
   }

   public static class RCXServerInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String host;
      public RCXServerId id;
      public String port;
      public String status;
      public String thumbprints;
      public String version;
   }
}
