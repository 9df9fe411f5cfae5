// Stand-in for the provider API type (no registry serves it): written from its callers.
package com.vmware.vdi.provider.api.query;

import java.util.ArrayList;
import java.util.List;

/** Conditions that the listed resources must all meet, and the page wanted. */
public class ResourceQuery {
   private final List<Condition> conditions;
   private final int page;

   private ResourceQuery(List<Condition> conditions, int page) {
      this.conditions = conditions;
      this.page = page;
   }

   public List<Condition> getConditions() {
      return conditions;
   }

   public int getPage() {
      return page;
   }

   public record Condition(String field, Operator operator, Object value) {
   }

   public static class Builder {
      private final List<Condition> conditions = new ArrayList<>();
      private int page;

      public Builder addCondition(String field, Operator operator, Object value) {
         conditions.add(new Condition(field, operator, value));
         return this;
      }

      public Builder page(int page) {
         this.page = page;
         return this;
      }

      public ResourceQuery build() {
         return new ResourceQuery(List.copyOf(conditions), page);
      }
   }
}
