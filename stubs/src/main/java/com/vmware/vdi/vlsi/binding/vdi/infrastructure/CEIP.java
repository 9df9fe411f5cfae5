// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface CEIP extends ManagedObject {
   void get(Future<CEIPInfo> f);

   void setLoginType(@name("type") CEIPLoginTypeSpec type, Future<Void> f);

   void update(@name("updates") MapEntry[] updates, Future<Void> f);

   public static class CEIPInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String companySize;
      public Boolean enabled;
      public String geolocation;
      public String vertical;
   }

   public static class CEIPLoginTypeSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String type;
   }
}
