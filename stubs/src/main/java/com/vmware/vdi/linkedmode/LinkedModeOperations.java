// Stand-in for the pod federation service (no registry serves it): the other pods and the global directory are hosts; written from its callers.
package com.vmware.vdi.linkedmode;

import com.vmware.vdi.common.winauth.WinAuthUtils;
import com.vmware.vdi.dal.ldap.GlobalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.ldap.LDAPObjectStore;
import com.vmware.vdi.dal.ldap.LDAPObjectStoreFactories;
import com.vmware.vdi.dal.ldap.LDAPObjectStoreFactories.LDAPObjectStoreFactory;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Creates and removes the pod federation's global directory in the in-memory directory, and
 * marks the local pod and its connection servers as federated (1) or not (0).
 */
public class LinkedModeOperations {
   private static final String LMV_ENABLED = "pae-LinkedModeEnabled";

   /**
    * The global directory of a new federation: the shared object naming its GUID and the
    * federation's own entry under that GUID, a first site holding the local pod, and the pod's
    * endpoint for each of its connection servers.
    */
   public static synchronized void initialize() {
      String podGuid = String.valueOf(LDAPObjectStore.readEntry(
            LocalLDAPObjectStoreFactories.COMMON_GLOBAL_LMV_PROPERTIES.getDN(null)).get("pae-guid").get(0));
      String server = WinAuthUtils.getNetBIOSComputerName();
      String federationGuid = UUID.randomUUID().toString();
      write(GlobalLDAPObjectStoreFactories.COMMON_CONFIG, null, "pae-GUID", federationGuid);
      write(GlobalLDAPObjectStoreFactories.COMMON_CONFIG, federationGuid, "pae-GUID", federationGuid);
      String siteDn = write(GlobalLDAPObjectStoreFactories.SITE, UUID.randomUUID().toString(),
            "pae-DisplayName", "Default First Site");
      Map<String, List<Object>> pod = values("pae-DisplayName", "Cluster-" + server);
      pod.put("pae-SiteDN", Collections.singletonList(siteDn));
      LDAPObjectStore.writeEntry(GlobalLDAPObjectStoreFactories.POD.getDN(podGuid),
            GlobalLDAPObjectStoreFactories.POD.getObjectClass(), pod, true);
      for (String dn : LDAPObjectStore.children(LocalLDAPObjectStoreFactories.SERVER_PROPERTIES.getContainerDN())) {
         List<Object> url = LDAPObjectStore.readEntry(dn).get("pae-baseurl");
         write(GlobalLDAPObjectStoreFactories.POD_ENDPOINT, "CN=" + LDAPObjectStore.rdnValue(dn) + ",CN=" + podGuid,
               "pae-URL", url == null ? "" : String.valueOf(url.get(0)));
      }
      setLocalStatus("1");
   }

   /** Removes the global directory and marks the pod not federated. */
   public static synchronized void uninitialize() {
      setLocalStatus("0");
      LDAPObjectStore.removeEntry(LDAPObjectStoreFactories.GLOBAL_ROOT);
   }

   private static void setLocalStatus(String status) {
      Map<String, List<Object>> change = values(LMV_ENABLED, status);
      LDAPObjectStore.writeEntry(LocalLDAPObjectStoreFactories.COMMON_GLOBAL_LMV_PROPERTIES.getDN(null), null, change,
            false);
      for (String dn : LDAPObjectStore.children(
            LocalLDAPObjectStoreFactories.SERVER_LMV_PROPERTIES.getContainerDN())) {
         LDAPObjectStore.writeEntry(dn, null, change, false);
      }
   }

   private static String write(LDAPObjectStoreFactory factory, String objectId, String name, String value) {
      String dn = factory.getDN(objectId);
      LDAPObjectStore.writeEntry(dn, factory.getObjectClass(), values(name, value), true);
      return dn;
   }

   private static Map<String, List<Object>> values(String name, String value) {
      Map<String, List<Object>> values = new LinkedHashMap<String, List<Object>>();
      values.put(name, Collections.singletonList(value));
      return values;
   }
}
