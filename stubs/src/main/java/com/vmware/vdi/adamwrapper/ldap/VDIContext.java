// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.ldap;

import com.vmware.vdi.adamwrapper.exceptions.ADAMConnectionFailedException;
import com.vmware.vdi.common.winauth.UserContext;
import com.vmware.vdi.dal.ldap.LDAPObjectStoreFactories;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;

/**
 * A session on the configuration directory, for the signed-in user (with the user's domain
 * context) or for the server itself. The directory is in memory, so the session holds no
 * connection.
 */
public class VDIContext implements AutoCloseable {
   private final String userName;
   private final UserContext userContext;
   private Object myPermissions;
   private boolean released;

   public VDIContext(String userName, UserContext userContext) {
      this.userName = userName;
      this.userContext = userContext;
   }

   /** A session of the server itself. */
   public static VDIContext getDefaultContext() throws ADAMConnectionFailedException {
      return new VDIContext(null, null);
   }

   public static void release(VDIContext ctx) {
      if (ctx != null) {
         ctx.releaseVDIContext();
      }
   }

   public String getUserName() {
      return userName != null ? userName : userContext == null ? null : userContext.getUserName();
   }

   public UserContext getUserContext() {
      return userContext;
   }

   /** The permissions worked out for the user, kept with the session. */
   public Object getMyPermissions() {
      return myPermissions;
   }

   public void setMyPermissions(Object myPermissions) {
      this.myPermissions = myPermissions;
   }

   /** The directory handle stores are opened with (none is needed in memory). */
   public javax.naming.ldap.LdapContext getLdapContext() {
      return null;
   }

   public javax.naming.directory.DirContext getDirContext() {
      return null;
   }

   public String getBaseDN() {
      return LDAPObjectStoreFactories.LOCAL_ROOT;
   }

   /** The container of the shared configuration object ("CN=Common," + this). */
   public String getGlobalConfigurationBaseDN() {
      return LocalLDAPObjectStoreFactories.COMMON_CONFIG.getContainerDN();
   }

   public void releaseVDIContext() {
      if (!released) {
         released = true;
         if (userContext != null) {
            userContext.release();
         }
      }
   }

   @Override
   public void close() {
      releaseVDIContext();
   }
}
