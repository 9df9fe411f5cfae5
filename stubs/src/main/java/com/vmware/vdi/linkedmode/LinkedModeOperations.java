// Stand-in for the pod federation service (no registry serves it): the other pods and the global directory are hosts; written from its callers.
package com.vmware.vdi.linkedmode;

import com.vmware.vdi.common.winauth.WinAuthUtils;
import com.vmware.vdi.dal.ldap.GlobalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.ldap.LDAPObjectStore;
import com.vmware.vdi.dal.ldap.LDAPObjectStoreFactories;
import com.vmware.vdi.dal.ldap.LDAPObjectStoreFactories.LDAPObjectStoreFactory;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Creates, joins and removes the pod federation's global directory in the in-memory directory,
 * and marks the local pod and its connection servers as federated (1) or not (0).
 */
public class LinkedModeOperations {
   private static final String LMV_ENABLED = "pae-LinkedModeEnabled";

   /**
    * The global directory of a new federation: the shared object naming its GUID and the
    * federation's own entry under that GUID, a first site holding the local pod, and the pod's
    * endpoint for each of its connection servers.
    */
   public static synchronized void initialize() {
      addLocalPod(federation(UUID.randomUUID().toString(), UUID.randomUUID().toString()));
      setLocalStatus("1");
   }

   /**
    * Joins the federation of the pod at the address, which plays the remote pod: that pod has
    * initialized its federation (GUIDs and names follow from the address) and has one connection
    * server, at the address. Its global directory is copied in as replication would, and the local
    * pod is added to its site.
    */
   public static synchronized void join(String address) {
      String host = address.toLowerCase(Locale.ROOT);
      String server = host.split("\\.")[0].toUpperCase(Locale.ROOT);
      String siteDn = federation(guid("federation", host), guid("site", host));
      writePod(guid("pod", host), "Cluster-" + server, siteDn,
            Collections.singletonMap(server, "https://" + host + ":443"));
      addLocalPod(siteDn);
      setLocalStatus("1");
   }

   /** Removes the entries of the pod with that name and of its endpoints; false when there is none. */
   public static synchronized boolean eject(String podName) {
      for (String dn : LDAPObjectStore.children(GlobalLDAPObjectStoreFactories.POD.getContainerDN())) {
         List<Object> name = LDAPObjectStore.readEntry(dn).get("pae-displayname");
         if (name != null && String.valueOf(name.get(0)).equals(podName)) {
            LDAPObjectStore.removeEntry(dn);
            LDAPObjectStore.removeEntry("CN=" + LDAPObjectStore.rdnValue(dn) + ","
                  + GlobalLDAPObjectStoreFactories.POD_ENDPOINT.getContainerDN());
            return true;
         }
      }
      return false;
   }

   /** Writes the federation's shared object and own entry, and its first site; returns the site's DN. */
   private static String federation(String federationGuid, String siteGuid) {
      write(GlobalLDAPObjectStoreFactories.COMMON_CONFIG, null, "pae-GUID", federationGuid);
      write(GlobalLDAPObjectStoreFactories.COMMON_CONFIG, federationGuid, "pae-GUID", federationGuid);
      return write(GlobalLDAPObjectStoreFactories.SITE, siteGuid, "pae-DisplayName", "Default First Site");
   }

   /** Puts the local pod, with an endpoint for each of its connection servers, into the site. */
   private static void addLocalPod(String siteDn) {
      String podGuid = String.valueOf(LDAPObjectStore.readEntry(
            LocalLDAPObjectStoreFactories.COMMON_GLOBAL_LMV_PROPERTIES.getDN(null)).get("pae-guid").get(0));
      Map<String, String> urls = new LinkedHashMap<String, String>();
      for (String dn : LDAPObjectStore.children(LocalLDAPObjectStoreFactories.SERVER_PROPERTIES.getContainerDN())) {
         List<Object> url = LDAPObjectStore.readEntry(dn).get("pae-baseurl");
         urls.put(LDAPObjectStore.rdnValue(dn), url == null ? "" : String.valueOf(url.get(0)));
      }
      writePod(podGuid, "Cluster-" + WinAuthUtils.getNetBIOSComputerName(), siteDn, urls);
   }

   /** Writes a pod's entry in the site and its endpoints, by connection server name. */
   private static void writePod(String podGuid, String name, String siteDn, Map<String, String> urls) {
      Map<String, List<Object>> pod = values("pae-DisplayName", name);
      pod.put("pae-SiteDN", Collections.singletonList(siteDn));
      LDAPObjectStore.writeEntry(GlobalLDAPObjectStoreFactories.POD.getDN(podGuid),
            GlobalLDAPObjectStoreFactories.POD.getObjectClass(), pod, true);
      for (Map.Entry<String, String> url : urls.entrySet()) {
         write(GlobalLDAPObjectStoreFactories.POD_ENDPOINT, "CN=" + url.getKey() + ",CN=" + podGuid, "pae-URL",
               url.getValue());
      }
   }

   private static String guid(String kind, String host) {
      return UUID.nameUUIDFromBytes((kind + "/" + host).getBytes(StandardCharsets.UTF_8)).toString();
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
