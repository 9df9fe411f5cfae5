/*
 * Reads and updates the network proxy detail for one caller context after checking privileges:
 * view privilege for reads, management privilege for updates. Both operations use a store bound to
 * the caller's DAL context at construction. An update reads the stored object once, derives an
 * untouched copy and a working copy, applies the requested entries, then writes and persists the
 * object. It logs a change event comparing the two copies. Any failure after the privilege check
 * logs a failure event and rethrows.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.NetworkProxyConfiguration;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.vdi.infrastructure.NetworkProxyConfigurationUtil;

public class NetworkProxyConfigurationManager {
   private ViewAPIContext ctx;
   private DALObjectStore store;
   private static final NetworkProxyConfigurationUtil.NetworkProxyConfigurationDetailUtil UTIL = new NetworkProxyConfigurationUtil.NetworkProxyConfigurationDetailUtil();
   private static final ViewAPIEventLogger events = new ViewAPIEventLogger();

   public NetworkProxyConfigurationManager(ViewAPIContext ctx) {
      // Calls ctx.getDALContext() before assigning the field, so a null ctx fails here with a
      // NullPointerException.
      store = NetworkProxyConfigurationEntityDefinition.NETWORK_PROXY_CONFIGURATION_ENTITY.getObjectStore(ctx.getDALContext());
      this.ctx = ctx;
   }

   public NetworkProxyConfiguration.NetworkProxyConfigurationDetail get() {
      PermissionUtil.enforcePrivilege(
         ctx,
         AdminPrivilege.GLOBAL_CONFIG_VIEW,
         "Insufficient permission to get network proxy  configuration"
      );
      // The privilege check runs first, so an unauthorised caller triggers no store read.
      return get(store.get(null));
   }

   /**
    * Builds a fresh detail on every call, so two calls on the same partial object give independent
    * objects.
    */
   private NetworkProxyConfiguration.NetworkProxyConfigurationDetail get(DALObjectStore.DALPartialObject po) {
      NetworkProxyConfiguration.NetworkProxyConfigurationDetail configuration = new NetworkProxyConfiguration.NetworkProxyConfigurationDetail();
      UTIL.read(configuration, NetworkProxyConfigurationEntityDefinition.NETWORK_PROXY_CONFIGURATION_ENTITY, po);
      return configuration;
   }

   public void update(MapEntry[] updates) {
      PermissionUtil.enforcePrivilege(
         ctx,
         AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
         "Insufficient permission to update network proxy configuration"
      );

      // The privilege check sits outside this try, so a permission failure sends no failure event.
      try {
         DALObjectStore.DALPartialObject po = store.get(null);

         NetworkProxyConfiguration.NetworkProxyConfigurationDetail originalConfiguration = get(po);
         // A second, separate copy is the one mutated. Reusing originalConfiguration would make
         // the change event compare an object with itself.
         NetworkProxyConfiguration.NetworkProxyConfigurationDetail configuration = get(po);
         UTIL.update(configuration, Util.mapEntryArrayToMap(updates));
         // Copies the detail back into the partial object; nothing is persisted until po.write()
         // on the next line.
         UTIL.write(configuration, NetworkProxyConfigurationEntityDefinition.NETWORK_PROXY_CONFIGURATION_ENTITY, po);
         po.write();

         events.createAndSendChanges(
            EventType.VLSI_NETWORK_PROXY_CONFIGURATION_UPDATED,
            ctx,
            UTIL,
            originalConfiguration,
            configuration
         );
      } catch (Exception e) {
         events.createAndSend(
            EventType.VLSI_NETWORK_PROXY_CONFIGURATION_UPDATE_FAILED,
            ctx,
            null
         );

         // Compiles without a throws clause because the try body throws only unchecked exceptions,
         // which Java's precise rethrow allows to pass through unchanged.
         throw e;
      }
   }
}
