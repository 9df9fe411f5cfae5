/*
 * A directory user record with names, logon name, dn and an account state that is either enabled
 * or disabled.
 */
package com.vmware.daas.cloneprep.service.adobject;

public class AdUser {
   public String cn;
   public String displayName;
   public String dn;
   public String firstName;
   public String lastName;
   public String logonName;
   public AdUser.AccountState state;

   public static enum AccountState {
      ENABLED,
      DISABLED
   }
}
