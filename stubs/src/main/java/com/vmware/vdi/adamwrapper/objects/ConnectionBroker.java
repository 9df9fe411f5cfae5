// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.objects;

import java.util.Date;

/**
 * A connection server (or gateway) entry and its settings.
 */
public class ConnectionBroker {
   private final String cn;
   private boolean allowBypassAppBlastGateway;
   private boolean allowBypassPCoIPGateway;
   private boolean unauthenticatedAccess;
   private String defaultUnauthenticatedUser;
   private Date ldapBackupLastTime;
   private String ldapBackupLastStatus;
   private boolean ldapBackupImmediate;
   private int pairingMechanism;

   public ConnectionBroker(String cn) {
      this.cn = cn;
   }

   public String getCN() {
      return cn;
   }

   public boolean isAllowBypassAppBlastGateway() {
      return allowBypassAppBlastGateway;
   }

   public boolean isAllowBypassPCoIPGateway() {
      return allowBypassPCoIPGateway;
   }

   public boolean isUnauthenticatedAccess() {
      return unauthenticatedAccess;
   }

   public String getDefaultUnauthenticatedUser() {
      return defaultUnauthenticatedUser;
   }

   public Date getLdapBackupLastTime() {
      return ldapBackupLastTime;
   }

   public String getLdapBackupLastStatus() {
      return ldapBackupLastStatus;
   }

   public boolean isLdapBackupImmediate() {
      return ldapBackupImmediate;
   }

   public void setLdapBackupImmediate(boolean ldapBackupImmediate) {
      this.ldapBackupImmediate = ldapBackupImmediate;
   }

   public int getPairingMechanism() {
      return pairingMechanism;
   }
}
