/*
 * Converts a stored byte array to a Binary wrapper on read and back to bytes on write, keeping
 * null as null in both directions.
 */
package com.vmware.vdi.vlsi.server.util.transform;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.transform.AbstractSingleAttrTransform;
import com.vmware.vim.binding.impl.vmodl.BinaryImpl;
import com.vmware.vim.binding.vmodl.Binary;

/**
 * transform from byte[] to Binary
 *
 */
public class BinaryTransform extends AbstractSingleAttrTransform<Binary, byte[]> {

   public BinaryTransform(AttrDefn<byte[]> storedAttr) {
      super(storedAttr);
   }

   @Override
   protected Binary get(byte[] storedValue) {
      return (storedValue == null) ? null : new BinaryImpl(storedValue);
   }

   @Override
   protected byte[] update(Binary newValue, byte[] storedValue) {
      // The previous stored value is ignored; the bytes of the new Binary replace it outright.
      return (newValue == null) ? null : newValue.asArray();
   }

}
