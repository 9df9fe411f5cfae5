/*
 * Keeps a process-wide map from query entity type names to the handler that serves them.
 * QueryServer's constructor fills it, and QueryManager looks handlers up on each request.
 */
package com.solbevo.vdi.vlsi.server.query;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.binding.vmodl.TypeName;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class QueryHandlerRegistrar {

    private static final Logger log = Logger.getLogger(QueryHandlerRegistrar.class);
    private static Map<TypeName, QueryHandler> register = new ConcurrentHashMap<>();

    public static void registerQueryHandler(QueryHandler queryHandler) {
        final TypeName queryEntityType = queryHandler.getQueryEntityType().getTypeName();
        // Keyed by the handler's own type name, so registering a second handler for the same type
        // replaces the first.
        register.put(queryEntityType, queryHandler);
        log.debug("Registered query handler for " + queryEntityType);
    }

    public static QueryHandler getQueryHandler(TypeName queryEntityType) {
        QueryHandler result = register.get(queryEntityType);
        if (result == null) {
            throw FaultUtil.createInvalidRequest("No query handler found for %s", queryEntityType);
        }
        return result;
    }
}
