// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface CEIP extends ManagedObject {
   void get(Future<CEIPInfo> f);

   void setLoginType(CEIPLoginTypeSpec type, Future<Void> f);

   void update(MapEntry[] updates, Future<Void> f);

   public static class CEIPInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String companySize;
      public Boolean enabled;
      public String geolocation;
      public String vertical;

      public String getCompanySize() {
         return companySize;
      }

      public void setCompanySize(String companySize) {
         this.companySize = companySize;
      }

      public Boolean getEnabled() {
         return enabled;
      }

      public void setEnabled(Boolean enabled) {
         this.enabled = enabled;
      }

      public String getGeolocation() {
         return geolocation;
      }

      public void setGeolocation(String geolocation) {
         this.geolocation = geolocation;
      }

      public String getVertical() {
         return vertical;
      }

      public void setVertical(String vertical) {
         this.vertical = vertical;
      }
   }

   public static class CEIPLoginTypeSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String type;

      public String getType() {
         return type;
      }

      public void setType(String type) {
         this.type = type;
      }
   }
}
