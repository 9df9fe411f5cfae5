/*
 * Types the id of a query under the fixed type Query, extending EntityIdX rather than
 * LocalEntityIdX.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.vlsi.binding.vdi.entity.QueryId;

import java.util.Collections;
import java.util.List;

/**
 * Id of a query held by this server: the queried type's name, then a random UUID.
 */
public class QueryIdX extends EntityIdX implements QueryId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "Query";
   }

   public QueryIdX(String queryType) {
      // The queried type is the sole hierarchy part; no internal id is passed from here.
      super(Collections.singletonList(queryType));
   }

   public QueryIdX(QueryId id) {
      super(id);
   }

   @Override
   protected void parseEntityTypeHierarchy(List<String> typeHierarchy) {
      // A hierarchy of any other length is rejected.
      if (typeHierarchy.size() != 1) {
         throw new IllegalArgumentException("Malformed entity id hierarchy: " + typeHierarchy);
      }
   }
}
