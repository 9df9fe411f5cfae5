/*
 * Builds a case-insensitive index of the query entity type names held by the QueryHandler beans of
 * a Spring context, then answers lookups made with a name in any case.
 */
package com.vmware.vdi.vlsi.rest;

import com.vmware.vdi.vlsi.server.query.QueryHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.ApplicationContext;

/**
 * Finds the objects the REST front serves in the Spring context: the entity types the query
 * service can query, as named by the query handler beans. URL paths name them in any case.
 */
public class HandleObjectsRetriever {

   /** Lower-cased name to the name of the query entity type. */
   private static final Map<String, String> queryObjects = new ConcurrentHashMap<String, String>();

   public static void initObjectRetriever(ApplicationContext ctx) {
      // Clearing first lets a rerun replace the index; a null context leaves it empty.
      queryObjects.clear();
      if (ctx != null) {
         for (QueryHandler handler : ctx.getBeansOfType(QueryHandler.class).values()) {
            String name = handler.getQueryEntityType().getWsdlName();
            // Names that differ only in case share one key, so the later handler wins.
            queryObjects.put(name.toLowerCase(), name);
         }
      }
   }

   /**
    * @param name an entity type name in any case
    */
   public static boolean containObject(String name) {
      // A null name gives false. Registered "Abc" matches "abc", "ABC" and "Abc".
      return name != null && queryObjects.containsKey(name.toLowerCase());
   }

   /**
    * @return the entity type's own name, or null when it is not a query entity type
    */
   public static String queryObjectNormalName(String name) {
      return name == null ? null : queryObjects.get(name.toLowerCase());
   }
}
