// Stand-in for the managed-object server framework's vmodl types (no registry serves it): written from its callers.
package com.vmware.vim.binding.impl.vmodl;

import com.vmware.vim.binding.vmodl.Binary;

public class BinaryImpl implements Binary {
   private final byte[] data;

   public BinaryImpl(byte[] data) {
      this.data = data;
   }

   @Override
   public byte[] asArray() {
      return data;
   }
}
