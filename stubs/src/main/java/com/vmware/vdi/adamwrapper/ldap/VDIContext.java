// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.ldap;

import com.vmware.vdi.adamwrapper.exceptions.ADAMConnectionFailedException;
import com.vmware.vdi.common.winauth.UserContext;
import com.vmware.vdi.dal.ldap.LDAPObjectStore;
import com.vmware.vdi.dal.ldap.LDAPObjectStoreFactories;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;

import java.lang.reflect.Proxy;

import javax.naming.ContextNotEmptyException;
import javax.naming.OperationNotSupportedException;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

/**
 * A session on the configuration directory, for the signed-in user (with the user's domain
 * context) or for the server itself. The directory is in memory, so the session holds no
 * connection.
 */
public class VDIContext implements AutoCloseable {
   /** The directory's tree delete request control. */
   private static final String TREE_DELETE_OID = "1.2.840.113556.1.4.805";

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

   /**
    * A handle on the in-memory directory for the callers that unbind entries themselves. Only
    * newInstance, unbind and close are served: unbind removes a leaf entry, or, on a handle made
    * with the tree delete control, the entry with everything beneath it.
    */
   public LdapContext getLdapContext() {
      return ldapHandle(false);
   }

   private static LdapContext ldapHandle(boolean treeDelete) {
      return (LdapContext) Proxy.newProxyInstance(LdapContext.class.getClassLoader(), new Class<?>[] { LdapContext.class },
         (proxy, method, args) -> {
            switch (method.getName()) {
            case "newInstance":
               boolean tree = false;
               // Of the request controls given, only the tree delete control is honoured and the
               // rest are dropped, unlike a JNDI LdapContext, whose newInstance keeps every
               // control it is given.
               for (Control c : args[0] == null ? new Control[0] : (Control[]) args[0]) {
                  tree |= TREE_DELETE_OID.equals(c.getID());
               }
               return ldapHandle(tree);
            case "unbind":
               String dn = String.valueOf(args[0]);
               if (!treeDelete && LDAPObjectStore.subtree(dn).size() > 1) {
                  throw new ContextNotEmptyException(dn);
               }
               LDAPObjectStore.removeEntry(dn);
               return null;
            // close does nothing here, since the handle holds no connection to release.
            case "close":
               return null;
            case "hashCode":
               return System.identityHashCode(proxy);
            case "equals":
               return proxy == args[0];
            case "toString":
               return "LdapContext" + (treeDelete ? " (tree delete)" : "");
            default:
               // Every other LdapContext method, such as search, bind or modifyAttributes, throws
               // OperationNotSupportedException in this stub, where a JNDI LdapContext would carry
               // it out.
               throw new OperationNotSupportedException(method.getName());
            }
         });
   }

   /** The directory handle the licence checks read (none is served in memory). */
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
