package com.solbevo.vdi.vlsi.server.utils.advanced;

import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;

import java.util.Collection;
import java.util.Map;

/**
 * This interface represents an advanced setting handler.
 *
 */
public interface AdvancedSettingsHandler {
   /**
    * Returns the entity id class that this handler handles
    */
   public Class<? extends EntityId> getHandlerType();

   /**
    * Returns the "advanced settings" of the given entity for the keys in {@code keys}.
    */
   public Map<String, Object> getValues(ViewAPIContext ctx, EntityId id, Collection<String> keys);

   /**
    * Updates "advanced settings" of the given entity for each entry in {@code updates}.
    */
   public void setValues(ViewAPIContext ctx, EntityId id, Map<String, Object> updates);

   /**
    * Allows performing arbitrary operations that may not be configurations per se, such as
    * status or query operations to fetch a list of entities
    */
   public Object performOperation(ViewAPIContext ctx, EntityId id, String operation, Map<String, Object> parameters);
}
