/*
 * Converts between a stored string and a SecureString in both directions through Util, passing
 * null through either way. Reads return the converted stored value, not a redacted marker.
 */
package com.vmware.vdi.vlsi.server.util.transform;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.transform.AbstractSingleAttrTransform;
import com.vmware.vdi.vlsi.binding.vdi.util.SecureString;
import com.vmware.vdi.vlsi.server.util.Util;

public class SecureStringTransform extends AbstractSingleAttrTransform<SecureString, String> {
   public SecureStringTransform(AttrDefn<String> storedAttr) {
      super(storedAttr);
   }

   @Override
   protected SecureString get(String storedValue) {
      if(storedValue == null) {
         return null;
      }

      return Util.toSecureString(storedValue);
   }

   @Override
   protected String update(SecureString value, String storedValue) {
      if(value == null) {
         return null;
      }

      // storedValue is ignored, so every non-null update replaces whatever was stored.
      return Util.fromSecureString(value);
   }

}
