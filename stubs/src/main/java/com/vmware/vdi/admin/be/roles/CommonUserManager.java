// Stand-in for the product's admin roles library (no registry serves it): roles and permissions kept in memory; written from its callers.
package com.vmware.vdi.admin.be.roles;

import com.vmware.vdi.adamwrapper.exceptions.ADAMConnectionFailedException;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.common.winauth.UserContext;
import com.vmware.vdi.common.winauth.UserContextFactory;
import com.vmware.vdi.common.winauth.WinAuthException;
import com.vmware.vdi.common.winauth.WinAuthUserInfo;
import com.vmware.vdi.common.winauth.WinAuthUtils;

/** Opens sessions for administrators signed in through the domain. */
public class CommonUserManager {

   public static VDIContext loginWithoutUIPrivilege(String userName, String password, String domain)
         throws ADAMConnectionFailedException {
      try {
         return withPermissions(new VDIContext(userName, UserContextFactory.userContext(domain, userName, password)));
      } catch (WinAuthException e) {
         throw new ADAMConnectionFailedException(e.getMessage());
      }
   }

   /** Signs in a user whose certificate named the user principal name. */
   public static VDIContext loginWithoutUIPrivilege(String upn) throws ADAMConnectionFailedException {
      if (upn == null || upn.isEmpty()) {
         throw new ADAMConnectionFailedException("No user principal name");
      }
      int at = upn.indexOf('@');
      String userName = at > 0 ? upn.substring(0, at) : upn;
      String domain = at > 0 ? upn.substring(at + 1) : null;
      return withPermissions(new VDIContext(userName, new UserContext(domain, userName)));
   }

   /** Signs in the user a token or certificate named by SID. */
   public static VDIContext loginBySid(String sid) throws ADAMConnectionFailedException {
      try {
         WinAuthUserInfo info = WinAuthUtils.getUserInformationFromSid(sid);
         return withPermissions(new VDIContext(info.getUserName(),
               new UserContext(info.getDomainName(), info.getUserName())));
      } catch (WinAuthException e) {
         throw new ADAMConnectionFailedException(e.getMessage());
      }
   }

   /** The session keeps the permissions the signed-in user holds. */
   private static VDIContext withPermissions(VDIContext context) throws ADAMConnectionFailedException {
      try {
         context.setMyPermissions(PermissionManager.getInstance().getMyPermissions(context));
      } catch (ADAMServerException e) {
         throw new ADAMConnectionFailedException(e.getMessage());
      }
      return context;
   }
}
