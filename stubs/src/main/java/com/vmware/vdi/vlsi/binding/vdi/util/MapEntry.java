// Stand-in for the VLSI bindings' data type (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.util;

import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;

public class MapEntry extends DynamicDataImpl {
   private static final long serialVersionUID = 1L;

   public String key;
   public Object value;

   public MapEntry() {
   }

   public MapEntry(String key, Object value) {
      this.key = key;
      this.value = value;
   }

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public Object getValue() {
      return value;
   }

   public void setValue(Object value) {
      this.value = value;
   }
}
