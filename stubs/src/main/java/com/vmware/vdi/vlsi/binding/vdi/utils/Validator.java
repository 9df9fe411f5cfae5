// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils;

import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface Validator extends ManagedObject {
   void validateName(ValidationSpec spec, Future<ValidationResponse> f);

   public static class ValidationResponse extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean isUnique;

      public Boolean getIsUnique() {
         return isUnique;
      }

      public void setIsUnique(Boolean isUnique) {
         this.isUnique = isUnique;
      }
   }

   public static class ValidationSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String name;
      public String type;

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getType() {
         return type;
      }

      public void setType(String type) {
         this.type = type;
      }
   }
}
