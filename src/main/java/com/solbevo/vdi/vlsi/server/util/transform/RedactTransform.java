/*
 * Masks a stored value of any type on read and ignores writes that send the mask back, so a round
 * trip through the client leaves the stored value unchanged.
 */
package com.solbevo.vdi.vlsi.server.util.transform;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.transform.AbstractSingleAttrTransform;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Transform to redact particular value.
 *
 * @param <T> data type
 */
public class RedactTransform<T> extends AbstractSingleAttrTransform<T, T> {
   private final T redactedValue;

   public RedactTransform(final AttrDefn<T> storedAttr, final T redactedValue) {
      super(storedAttr);
      this.redactedValue = redactedValue;
   }

   @Override
   protected T get(final T storedValue) {
      return storedValue == null ? null : redactedValue;
   }

   @Override
   protected T update(final T newValue, final T storedValue) {
      // The comparison is null-safe, so when the mask itself is null, a null write also keeps the
      // stored value instead of clearing it.
      if (ObjectUtils.equals(newValue, redactedValue)) {
         return storedValue;
      }
      return newValue;
   }
}
