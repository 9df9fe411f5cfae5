package com.vmware.vdi.vlsi.server.utils.advanced;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages and dispatches to advanced setting handlers
 */
public class AdvancedSettingsManager
{
   private static final Logger log = Logger.getLogger(AdvancedSettingsManager.class);
   private static final VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();

   /**
    * Handlers are keyed by exact VMODL type. A handler whose type is null goes under the null key,
    * and that key also serves requests with a null id.
    */
   private final Map<VmodlType, AdvancedSettingsHandler> handlers = new HashMap<VmodlType, AdvancedSettingsHandler>();

   /**
    * Initialize the AdvancedSettingsManager
    *
    * @param handlerList
    *           List of handlers to use
    */
   public AdvancedSettingsManager(final AdvancedSettingsHandler... handlerList)
   {
      for (final AdvancedSettingsHandler handler : handlerList) {
         final Class<? extends EntityId> handlerType = handler.getHandlerType();
         final VmodlType type = handlerType == null ? null : typeMap.getVmodlType(handlerType);
         // A later handler for the same type replaces the earlier one; the duplicate is only
         // logged.
         if (handlers.put(type, handler) != null) {
            log.error("Multiple handlers for entity id type: " + type);
         }
      }
   }

   private AdvancedSettingsHandler getHandler(final EntityId id)
   {
      // The lookup uses the runtime type of the id and must match exactly. There is no fallback to
      // a supertype's handler.
      final VmodlType idType = id == null ? null : typeMap.getDynamicVmodlType(id);
      final AdvancedSettingsHandler handler = handlers.get(idType);
      if (handler == null) {
         throw FaultUtil.createInvalidRequest(
                  "No advanced settings handler found for type %s",
                  idType);
      }
      return handler;
   }

   /**
    * Get advanced settings
    *
    * @param ctx
    *           Context for authz/authn
    * @param id
    *           Entity id
    * @param names
    *           Names to fetch
    * @return the requested settings
    */
   public MapEntry[] get(final ViewAPIContext ctx, final EntityId id, final String[] names)
   {
      // The privilege is enforced before the handler lookup. Reading needs view rights, while set
      // and perform below need full administrator rights.
      PermissionUtil.enforcePrivilege(ctx, id, AdminPrivilege.ADMINISTRATOR_VIEW, "Insufficient permissions to get advanced settings");
      final AdvancedSettingsHandler handler = getHandler(id);
      // A null names array throws here.
      final Map<String, Object> map = handler.getValues(ctx, id, Arrays.asList(names));
      return Util.mapToMapEntryArray(map);
   }

   /**
    * Set advanced settings
    *
    * @param ctx
    *           Context for authz/authn
    * @param id
    *           Entity id
    * @param values
    *           Settings to update
    */
   public void set(final ViewAPIContext ctx, final EntityId id, final MapEntry[] values)
   {
      PermissionUtil.enforcePrivilege(ctx, id, AdminPrivilege.ADMINISTRATOR, "Insufficient permissions to set advanced settings");
      final AdvancedSettingsHandler handler = getHandler(id);
      handler.setValues(ctx, id, Util.mapEntryArrayToMap(values));
   }

   /**
    * Perform advanced operation
    *
    * @param ctx
    *           Context for authz/authn
    * @param id
    *           Entity id
    * @param operationName
    *           Name of the operation to perform
    * @param values
    *           Parameters of the operation
    * @return result of the operation, if any
    */
   public Object perform(
            final ViewAPIContext ctx,
            final EntityId id,
            final String operationName,
            final MapEntry[] values)
   {
      PermissionUtil.enforcePrivilege(ctx, id, AdminPrivilege.ADMINISTRATOR, "Insufficient permissions to perform advanced operations");
      final AdvancedSettingsHandler handler = getHandler(id);
      return handler.performOperation(ctx, id, operationName, Util.mapEntryArrayToMap(values));
   }
}
