// Stand-in for the VLSI bindings' update-map builder (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.updateutil.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the update map of a connection server: each setter records the dotted property name
 * and its new value.
 */
public class ConnectionServerUpdateUtil {
   public static class ConnectionServerInfoUpdateUtil {
      private final Map<String, Object> updates = new LinkedHashMap<>();

      public AuthenticationUpdateUtil getAuthenticationUpdateUtil() {
         return new AuthenticationUpdateUtil(updates, "authentication");
      }

      public MapEntry[] getUpdateMap() {
         final MapEntry[] entries = new MapEntry[updates.size()];
         int i = 0;
         for (Map.Entry<String, Object> entry : updates.entrySet()) {
            entries[i++] = new MapEntry(entry.getKey(), entry.getValue());
         }
         return entries;
      }
   }

   public static class AuthenticationUpdateUtil {
      private final Map<String, Object> updates;
      private final String path;

      AuthenticationUpdateUtil(Map<String, Object> updates, String path) {
         this.updates = updates;
         this.path = path;
      }

      public UnauthenticatedAccessConfigUpdateUtil getUnauthenticatedAccessConfigUpdateUtil() {
         return new UnauthenticatedAccessConfigUpdateUtil(updates, path + ".unauthenticatedAccessConfig");
      }
   }

   public static class UnauthenticatedAccessConfigUpdateUtil {
      private final Map<String, Object> updates;
      private final String path;

      UnauthenticatedAccessConfigUpdateUtil(Map<String, Object> updates, String path) {
         this.updates = updates;
         this.path = path;
      }

      public void setDefaultUser(UserOrGroupId defaultUser) {
         updates.put(path + ".defaultUser", defaultUser);
      }
   }
}
