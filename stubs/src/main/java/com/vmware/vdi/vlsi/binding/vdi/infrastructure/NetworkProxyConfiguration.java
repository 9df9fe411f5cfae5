// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface NetworkProxyConfiguration extends ManagedObject {
   void get(Future<NetworkProxyConfigurationDetail> f);

   void update(@name("updates") MapEntry[] updates, Future<Void> f);

   public static class NetworkProxyConfigurationDetail extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean networkAutoProxy;
      public String networkProxyHostname;
      public String networkProxyPassword;
      public Integer networkProxyPort;
      public String networkProxyUsername;
   }
}
