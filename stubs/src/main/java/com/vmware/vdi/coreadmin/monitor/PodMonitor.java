// Stand-in for the product's health monitor (no registry serves it): the monitored servers are hosts; written from its callers.
package com.vmware.vdi.coreadmin.monitor;

import com.vmware.vdi.dal.ldap.GlobalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.ldap.LDAPObjectStore;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.linkedmode.ILinkedModeUtils;
import com.vmware.vdi.tracker.TrackerManager;

import java.util.LinkedHashMap;
import java.util.Map;

public class PodMonitor {

   public enum TrackerAttributes {
      ATTR_ENDPOINT_STATE, ATTR_ID, ATTR_POD_ID, ATTR_POD_ROUND_TRIP_TIME;
   }

   /**
    * The pod monitor of this connection server: each time the tracker LmvHealth is read, while the
    * pod federation is enabled, publishes there each pod endpoint of the global directory (the local
    * pod's and a joined pod's, whose entries replication brings), as "podendpoint/<pod>/<server>",
    * ONLINE, and as "<pod>" the milliseconds that reaching the pod's endpoint entries took.
    */
   public static void start() {
      TrackerManager.getInstance().publish(tracker -> tracker.equals("LmvHealth") ? health() : null);
   }

   private static Map<String, Map<String, ?>> health() {
      Map<String, Map<String, ?>> objects = new LinkedHashMap<>();
      if (!"1".equals(String.valueOf(LDAPObjectStore.readEntry(LocalLDAPObjectStoreFactories
            .COMMON_GLOBAL_LMV_PROPERTIES.getDN(null)).get("pae-linkedmodeenabled").get(0)))) {
         return objects;
      }
      for (String pod : LDAPObjectStore.children(GlobalLDAPObjectStoreFactories.POD.getContainerDN())) {
         String podId = LDAPObjectStore.rdnValue(pod);
         long start = System.nanoTime();
         for (String endpoint : LDAPObjectStore.children("CN=" + podId + ","
               + GlobalLDAPObjectStoreFactories.POD_ENDPOINT.getContainerDN())) {
            String id = "podendpoint/" + podId + "/" + LDAPObjectStore.rdnValue(endpoint);
            objects.put(id, TrackerManager.attributes(TrackerAttributes.ATTR_ID, id, TrackerAttributes.ATTR_POD_ID,
                  podId, TrackerAttributes.ATTR_ENDPOINT_STATE, ILinkedModeUtils.EndpointState.ONLINE,
                  "HEALTH_LAST_UPDATE_TIME", System.currentTimeMillis()));
         }
         objects.put(podId, TrackerManager.attributes(TrackerAttributes.ATTR_POD_ROUND_TRIP_TIME,
               (System.nanoTime() - start) / 1_000_000));
      }
      return objects;
   }
}
