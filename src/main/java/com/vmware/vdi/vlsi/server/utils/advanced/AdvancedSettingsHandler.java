package com.vmware.vdi.vlsi.server.utils.advanced;

import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;

import java.util.Collection;
import java.util.Map;

/**
 * Common interface for all advanced setting handlers
 */
public interface AdvancedSettingsHandler
{
   /**
    * Get the type of the handler
    *
    * @return The class that specifies the type of the handler
    */
   Class<? extends EntityId> getHandlerType();

   /**
    * Get a batch of values associated with a particular entity
    *
    * @param ctx
    *           Context for authz/authn
    * @param entityId
    *           Id of the entity associated with the advanced settings.
    * @param names
    *           Names of the values to fetch.
    * @return map of the names to their values.
    */
   Map<String, Object> getValues(ViewAPIContext ctx, EntityId entityId, Collection<String> names);

   /**
    * Set a batch of values associated with a particular entity.
    *
    * @param ctx
    *           Context for authz/authn
    * @param entityId
    *           Id of the entity associated with the advanced settings.
    * @param values
    *           map of the names to their values.
    */
   void setValues(ViewAPIContext ctx, EntityId entityId, Map<String, Object> values);

   /**
    * Perform an operation associated with a particular entity.
    *
    * @param ctx
    *           Context for authz/authn
    * @param entityId
    *           Id of the entity associated with the advanced settings.
    * @param operationName
    *           Name of the operation to perform.
    * @param parameters
    *           Parameters of the operation to perform.
    * @return the result of the operation.
    */
   Object performOperation(
            ViewAPIContext ctx,
            EntityId entityId,
            String operationName,
            Map<String, Object> parameters);
}
