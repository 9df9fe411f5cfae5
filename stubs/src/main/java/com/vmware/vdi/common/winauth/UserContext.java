// Stand-in for the product's Windows sign-in library (no registry serves it): domain sign-in is a host; written from its callers.
package com.vmware.vdi.common.winauth;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A signed-in domain user.
 */
public class UserContext {
   private final String userName;
   private final String userDomain;
   private final String userSID;

   public UserContext(String userDomain, String userName) {
      this.userDomain = userDomain;
      this.userName = userName;
      this.userSID = WinAuthUtils.sidOf(userDomain, userName);
   }

   public String getUserName() {
      return userName;
   }

   /** The user principal name, user@domain. */
   public String getUPN() {
      return userName + "@" + userDomain;
   }

   public String getUserDomain() {
      return userDomain;
   }

   public String getUserDisplayName() {
      return userDomain + "\\" + userName;
   }

   public String getUserSID() throws WinAuthException {
      return userSID;
   }

   /** The user's own SID and those of the groups the user belongs to in the stand-in domain. */
   public Set<String> getUserSIDs() throws WinAuthException {
      Set<String> sids = new LinkedHashSet<>(Collections.singleton(userSID));
      sids.addAll(DomainUsers.getGroupSids(userSID));
      return sids;
   }

   public void release() {
   }

   /**
    * Changes the password of a user of the stand-in domain (DomainUsers); a wrong old password is
    * refused, and an empty new password as too short.
    */
   public static void changePassword(String userName, String domain, String oldPassword, String newPassword)
         throws WinAuthChangePasswordException {
      if (newPassword == null || newPassword.isEmpty()) {
         throw new WinAuthChangePasswordException("The new password does not meet the length requirement", 2245);
      }
      if (!DomainUsers.changePassword(domain, userName, oldPassword, newPassword)) {
         throw new WinAuthChangePasswordException("Unknown user name or bad password", 86);
      }
   }
}
