/*
 * Supplies the ServerUtil subclass for UserHomeSite info objects; the constructor takes no
 * arguments and passes the class literal up.
 */
package com.vmware.vdi.vlsi.server.vdi.federation;

import com.vmware.vdi.vlsi.binding.vdi.federation.UserHomeSite;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the UserHomeSite data objects onto the directory through their entity definitions.
 */
public class UserHomeSiteUtil {
   public static class UserHomeSiteInfoUtil extends ServerUtil<UserHomeSite.UserHomeSiteInfo> {
      public UserHomeSiteInfoUtil() {
         super(UserHomeSite.UserHomeSiteInfo.class);
      }
   }
}
