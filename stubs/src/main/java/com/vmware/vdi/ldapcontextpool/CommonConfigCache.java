// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.ldapcontextpool;

import com.vmware.vdi.dal.ldap.LDAPObjectStore;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;

import java.util.List;
import java.util.Map;

/**
 * Reads settings of the shared configuration object ("Common") of the directory.
 */
public class CommonConfigCache {
   private static final CommonConfigCache INSTANCE = new CommonConfigCache();

   public static CommonConfigCache getInstance() {
      return INSTANCE;
   }

   private static String value(String attribute) {
      Map<String, List<Object>> e = LDAPObjectStore.readEntry(LocalLDAPObjectStoreFactories.COMMON_CONFIG.getDN(null));
      List<Object> v = e == null ? null : e.get(attribute.toLowerCase());
      return v == null || v.isEmpty() ? null : String.valueOf(v.get(0));
   }

   /** A flag of the shared settings (pae-NameValuePair "name=value" values). */
   private static boolean setting(String name) {
      Map<String, List<Object>> e = LDAPObjectStore.readEntry(LocalLDAPObjectStoreFactories.COMMON_CONFIG.getDN(null));
      if (e != null && e.get("pae-namevaluepair") != null) {
         for (Object nvp : e.get("pae-namevaluepair")) {
            String s = String.valueOf(nvp);
            if (s.toLowerCase().startsWith(name.toLowerCase() + "=")) {
               return Boolean.parseBoolean(s.substring(name.length() + 1).trim());
            }
         }
      }
      return false;
   }

   public boolean isEnforceE2EEncryption() {
      return "1".equals(value("pae-EnforceE2EEncryption"));
   }

   public boolean isSamlKeySharingEnabled() {
      return "1".equals(value("pae-SAMLKeySharingEnabled"));
   }

   public int getCertAuthMappingControl() {
      String v = value("pae-CertAuthMappingControl");
      return v == null ? 0 : Integer.parseInt(v);
   }

   public boolean isPersistentDiskFeatureEnabled() {
      return setting("persistentDiskFeatureEnabled");
   }

   public boolean isAAUFeatureEnabled() {
      return setting("aauFeatureEnabled");
   }
}
