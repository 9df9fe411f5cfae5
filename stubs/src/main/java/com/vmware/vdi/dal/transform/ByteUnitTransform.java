// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.transform;

import com.vmware.vdi.dal.AttrDefn;

/**
 * A size stored in bytes, given in a larger unit (rounded down).
 */
public class ByteUnitTransform extends AbstractSingleAttrTransform<Long, Long> {
   public enum ByteUnit {
      KB(1L << 10), MB(1L << 20), GB(1L << 30), TB(1L << 40);

      private final long bytes;

      ByteUnit(long bytes) {
         this.bytes = bytes;
      }
   }

   private final ByteUnit unit;

   public ByteUnitTransform(AttrDefn<Long> storedAttr, ByteUnit unit) {
      super(storedAttr);
      this.unit = unit;
   }

   @Override
   protected Long get(Long storedValue) {
      return storedValue == null ? null : storedValue / unit.bytes;
   }

   @Override
   protected Long update(Long value, Long storedValue) {
      return value == null ? null : value * unit.bytes;
   }
}
