// Stand-in for the VLSI bindings' data type (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.util;

import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;

public class MapEntry extends DynamicDataImpl {
   private static final long serialVersionUID = 1L;

   public String key;
   public String value;

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public String getValue() {
      return value;
   }

   public void setValue(String value) {
      this.value = value;
   }
}
