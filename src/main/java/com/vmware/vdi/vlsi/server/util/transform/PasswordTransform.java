/*
 * Maps a stored string attribute to a SecureString for callers. Reads of any non-null stored value
 * yield the fixed redacted marker. Writes unpack the submitted value into a cipher string, except
 * when the caller sends the redacted marker back, which keeps the stored value.
 */
package com.vmware.vdi.vlsi.server.util.transform;

import com.vmware.vdi.crypto.DestroyableString;
import com.vmware.vdi.crypto.SecurityManagerException;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.transform.AbstractSingleAttrTransform;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.util.SecureString;
import com.vmware.vdi.vlsi.server.util.CommonUtils;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vim.binding.vmodl.Binary;

import java.util.Arrays;

/**
 * The password is treated specially as we don't want to send back the encrypted password to UI
 */
public class PasswordTransform extends AbstractSingleAttrTransform<SecureString, String> {
   private static final Logger log = Logger.getLogger(PasswordTransform.class);
   /**
    * Byte form of the redacted marker, compared byte for byte with each unpacked update.
    */
   private static final Binary REDACTED_BINARY = Util.REDACTED_PASSWORD.utf8String;

   public PasswordTransform(AttrDefn<String> storedAttr) {
      super(storedAttr);
   }

   @Override
   protected SecureString get(String storedValue) {
      if(storedValue == null) {
         return null;
      }

      return Util.REDACTED_PASSWORD;
   }

   @Override
   protected String update(SecureString value, String storedValue) {
      if(value == null) {
         return null;
      }

      // The try-with-resources closes the unpacked DestroyableString on every path, including the
      // early return of storedValue.
      try (DestroyableString reencryptPwd = CommonUtils.unpackSensitiveDataForLDAP(Util.secureStringAsBytes(value), true)) {
         if (Arrays.equals(REDACTED_BINARY.asArray(), reencryptPwd.getBytes())) {
            // if value is 'Util.REDACTED_PASSWORD', we don't want to update the password
            return storedValue;
         } else {
            return reencryptPwd.getCipherString();
         }
      } catch (SecurityManagerException e) {
         log.error("Error unpacking sensitive data : {}", e.getMessage());
         // An unpacking failure becomes an unchecked exception, so the update stops and no stored
         // value is returned.
         throw new IllegalStateException("Error unpacking sensitive data", e);
      }
   }

}
