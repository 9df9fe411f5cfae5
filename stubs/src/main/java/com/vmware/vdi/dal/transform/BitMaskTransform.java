// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.transform;

import com.vmware.vdi.dal.AttrDefn;

/**
 * One bit of a stored number, as a flag.
 */
public class BitMaskTransform extends AbstractSingleAttrTransform<Boolean, Long> {
   private final long mask;

   public BitMaskTransform(AttrDefn<Long> storedAttr, int bit) {
      super(storedAttr);
      this.mask = 1L << bit;
   }

   @Override
   protected Boolean get(Long storedValue) {
      return storedValue != null && (storedValue & mask) != 0;
   }

   @Override
   protected Long update(Boolean value, Long storedValue) {
      long v = storedValue == null ? 0L : storedValue;
      return Boolean.TRUE.equals(value) ? v | mask : v & ~mask;
   }
}
