package com.vmware.vdi.vlsi.server.util.transform;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.transform.AbstractSingleAttrTransform;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Sometimes we want to treat an attribute just like all other attributes, but
 * we don't want actual values shown in entity views returned to the UI.
 *
 * Simply put, using this transformation redacts our socially-sensitive attributes.
 *
 */
public class RedactTransform<T> extends AbstractSingleAttrTransform<T,T> {
   private final T redactedValue;

   public RedactTransform(AttrDefn<T> storedAttr, T redactedValue) {
      super(storedAttr);
      this.redactedValue = redactedValue;
   }

   @Override
   protected T get(T storedValue) {
      // Null stays null so callers can still tell an unset attribute from a hidden one.
      return storedValue == null? null: redactedValue;
   }

   @Override
   protected T update(T value, T storedValue) {
      // Only an exact echo of the redacted value keeps the stored value. Any other value,
      // including null, replaces it.
      return ObjectUtils.equals(value, redactedValue)? storedValue: value;
   }

}
