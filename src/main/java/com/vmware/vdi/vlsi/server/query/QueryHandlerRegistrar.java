/*
 * Keeps a process-wide map from query entity type name to handler. QueryServer's constructor fills
 * it and QueryManager reads it on every request. A later registration for the same type replaces
 * the earlier one, and looking up an unregistered type fails with an invalid-request fault.
 */
package com.vmware.vdi.vlsi.server.query;

import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.binding.vmodl.TypeName;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registrar where QueryHandler are registered.
 */
public class QueryHandlerRegistrar {
   private static final Logger log = Logger.getLogger(QueryHandlerRegistrar.class);

   /**
    * Static and concurrent, so registrations and lookups from request threads share one map
    * without extra locking.
    */
   private static Map<TypeName, QueryHandler> register = new ConcurrentHashMap<TypeName, QueryHandler>();

   /**
    * Registers a QueryHandler.
    */
   public static void registerQueryHandler(QueryHandler queryHandler) {
      TypeName queryEntityType = queryHandler.getQueryEntityType().getTypeName();
      register.put(queryEntityType, queryHandler);
      log.debug("Registered query handler for " + queryEntityType);
   }

   /**
    * @return an QueryHandler that corresponds to the given type.
    */
   public static QueryHandler getQueryHandler(TypeName queryEntityType) {
      QueryHandler result = register.get(queryEntityType);
      if (result == null) {
         throw FaultUtil.createInvalidRequest("No query handler found for %s", queryEntityType);
      }
      return result;
   }
}
