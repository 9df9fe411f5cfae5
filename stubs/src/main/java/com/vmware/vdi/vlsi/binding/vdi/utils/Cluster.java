// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils;

import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface Cluster extends ManagedObject {
   void getPublicKey(Future<KeyInfo> future);

   public static class KeyInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String key;
      public String keyId;

      public void setKey(String key) {
         this.key = key;
      }

      public void setKeyId(String keyId) {
         this.keyId = keyId;
      }
   }
}
