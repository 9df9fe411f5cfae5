/*
 * Binds ServerUtil to two SecondaryCredentials binding types, the delete spec and the credentials
 * info. Each nested subclass passes its matching class literal to the superclass from a
 * no-argument constructor and adds nothing more.
 */
package com.vmware.vdi.vlsi.server.vdi.users;

import com.vmware.vdi.vlsi.binding.vdi.users.SecondaryCredentials;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the SecondaryCredentials data objects onto the directory through their entity definitions.
 */
public class SecondaryCredentialsUtil {
   public static class DeleteSpecUtil extends ServerUtil<SecondaryCredentials.DeleteSpec> {
      public DeleteSpecUtil() {
         super(SecondaryCredentials.DeleteSpec.class);
      }
   }

   public static class SecondaryCredentialsInfoUtil extends ServerUtil<SecondaryCredentials.SecondaryCredentialsInfo> {
      public SecondaryCredentialsInfoUtil() {
         super(SecondaryCredentials.SecondaryCredentialsInfo.class);
      }
   }
}
