/*
 * Converts a stored plain string to a secure string on read and back again on write, passing null
 * through unchanged in both directions.
 */
package com.solbevo.vdi.vlsi.server.util.transform;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.transform.AbstractSingleAttrTransform;
import com.solbevo.vdi.vlsi.binding.vdi.util.SecureString;
import com.solbevo.vdi.vlsi.server.util.Util;

/**
 * Converts from/to SecureString
 */
public class SecureStringTransform extends AbstractSingleAttrTransform<SecureString, String> {
   public SecureStringTransform(final AttrDefn<String> storedAttr) {
      super(storedAttr);
   }

   @Override
   protected SecureString get(final String storedValue) {
      if (storedValue == null) {
         return null;
      }
      return Util.toSecureString(storedValue);
   }

   @Override
   protected String update(final SecureString newValue, final String storedValue) {
      if (newValue == null) {
         return null;
      }
      // The previous stored value is ignored, so any non-null write replaces it.
      return Util.fromSecureString(newValue);
   }
}
