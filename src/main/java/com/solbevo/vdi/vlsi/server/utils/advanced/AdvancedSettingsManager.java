/*
 * Routes advanced-settings get, set and perform requests to a handler chosen by the VMODL type of
 * the entity id. Handlers are registered once in the constructor, keyed by the VMODL type mapped
 * from each handler's getHandlerType. A handler reporting a null type is stored under the null
 * key, which is also what a null id looks up. Each public method checks a privilege first, then
 * finds the handler, converting MapEntry arrays to and from maps around the handler call.
 */
package com.solbevo.vdi.vlsi.server.utils.advanced;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.util.Util;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AdvancedSettingsManager {
   private static final Logger log = Logger.getLogger(AdvancedSettingsManager.class);
   private static final VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();
   /**
    * HashMap allows the null key, which holds a handler with no entity id type.
    */
   private final Map<VmodlType, AdvancedSettingsHandler> handlers = new HashMap<>();

   public AdvancedSettingsManager(AdvancedSettingsHandler... handlers) {
      for (AdvancedSettingsHandler handler : handlers) {
         Class<? extends EntityId> handlerType = handler.getHandlerType();
         VmodlType type = (handlerType == null) ? null : typeMap.getVmodlType(handlerType);
         // put replaces the earlier entry, so with duplicate types the last handler given wins;
         // the conflict is only logged.
         if (this.handlers.put(type, handler) != null) {
            log.error("Multiple handlers for entity id type: " + type);
         }
      }
   }

   private AdvancedSettingsHandler getHandler(EntityId id) {
      // The lookup uses the runtime VMODL type of the id and matches it exactly against registered
      // keys, with no search of supertypes here.
      VmodlType idType = (id == null) ? null : typeMap.getDynamicVmodlType(id);
      AdvancedSettingsHandler handler = this.handlers.get(idType);
      if (handler == null) {
         // No handler for the type, or a null id without a null-keyed handler, becomes an
         // invalid-request fault.
         throw FaultUtil.createInvalidRequest("No advanced settings handler found for type %s", idType);
      }
      return handler;
   }

   public MapEntry[] get(ViewAPIContext ctx, EntityId id, String[] keys) {
      // The privilege check runs before the handler lookup, so a caller without view rights gets
      // the permission fault even for an unsupported id type. Reading needs only
      // ADMINISTRATOR_VIEW, while set and perform need ADMINISTRATOR.
      PermissionUtil.enforcePrivilege(ctx, id, AdminPrivilege.ADMINISTRATOR_VIEW, "Insufficient permissions to get advanced settings");
      AdvancedSettingsHandler handler = getHandler(id);
      // keys must be non-null, since Arrays.asList throws NullPointerException on a null array.
      Map<String, Object> map = handler.getValues(ctx, id, Arrays.asList(keys));
      return Util.mapToMapEntryArray(map);
   }
   public void set(ViewAPIContext ctx, EntityId id, MapEntry[] values) {
      PermissionUtil.enforcePrivilege(ctx, id, AdminPrivilege.ADMINISTRATOR, "Insufficient permissions to set advanced settings");
      AdvancedSettingsHandler handler = getHandler(id);
      handler.setValues(ctx, id, Util.mapEntryArrayToMap(values));
   }

   public Object perform(ViewAPIContext ctx, EntityId id, String operationName, MapEntry[] values) {
      PermissionUtil.enforcePrivilege(ctx, id, AdminPrivilege.ADMINISTRATOR, "Insufficient permissions to perform advanced operations");
      AdvancedSettingsHandler handler = getHandler(id);
      return handler.performOperation(ctx, id, operationName, Util.mapEntryArrayToMap(values));
   }
}
