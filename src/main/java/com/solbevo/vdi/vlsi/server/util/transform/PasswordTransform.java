/*
 * Hides a stored password from readers and decides on each write whether the client sent a new
 * value. Reads turn any non-null stored string into the shared redacted placeholder. Writes unpack
 * the incoming secure string and keep the stored value when the client sent that placeholder back.
 * Otherwise they store the unpacked value's cipher string, and a null write stores null.
 */
package com.solbevo.vdi.vlsi.server.util.transform;

import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.crypto.SecurityManagerException;
import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.transform.AbstractSingleAttrTransform;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.util.SecureString;
import com.solbevo.vdi.vlsi.server.util.CommonUtils;
import com.solbevo.vdi.vlsi.server.util.Util;
import com.vmware.vim.binding.vmodl.Binary;

import java.util.Arrays;

/**
 * Transform to convert redacted password to stored password.
 */
public class PasswordTransform extends AbstractSingleAttrTransform<SecureString, String> {
   private static final Logger log = Logger.getLogger(PasswordTransform.class);
   /**
    * UTF-8 bytes of the placeholder, compared byte for byte against each unpacked value in update.
    */
   private static final Binary REDACTED_BINARY = Util.REDACTED_PASSWORD.utf8String;
   /**
    * Passed to the unpack call; the one-argument constructor sets it to true.
    */
   private final boolean isPassword;

   public PasswordTransform(final AttrDefn<String> storedAttr) {
      super(storedAttr);
      isPassword = true;
   }

   public PasswordTransform(final AttrDefn<String> storedAttr, final boolean isPassword) {
      super(storedAttr);
      this.isPassword = isPassword;
   }

   @Override
   protected SecureString get(final String storedValue) {
      if (storedValue == null) {
         return null;
      }
      return Util.REDACTED_PASSWORD;
   }

   @Override
   protected String update(final SecureString newValue, final String storedValue) {
      if (newValue == null) {
         return null;
      }

      // Try-with-resources closes the unpacked value once either return or the exception leaves
      // the block.
      try (@SuppressWarnings("deprecation")
      DestroyableString reencryptPwd = CommonUtils.unpackSensitiveDataForLDAP(Util.secureStringAsBytes(newValue), isPassword)) {

         if (Arrays.equals(REDACTED_BINARY.asArray(), reencryptPwd.getBytes())) {
            return storedValue;
         }
         return reencryptPwd.getCipherString();
      } catch (SecurityManagerException e) {
         log.error("Error unpacking sensitive data : {}", e.getMessage());
         throw new IllegalStateException("Error unpacking sensitive data", e);
      }
   }
}
