// Stand-in for the vapi compute policy type (no registry serves it): written from its callers.
package com.vmware.vcenter.compute.policies;

import java.util.Set;

public final class TagUsageTypes {
   private TagUsageTypes() {
   }

   /** One use of a tag by a policy. */
   public static class Summary {
      private final String tag;
      private final String policy;

      public Summary(String tag, String policy) {
         this.tag = tag;
         this.policy = policy;
      }

      public String getTag() {
         return tag;
      }
   }

   /** An empty or null set matches everything. */
   public static class FilterSpec {
      private final Set<String> policies;
      private final Set<String> tagTypes;

      private FilterSpec(Set<String> policies, Set<String> tagTypes) {
         this.policies = policies;
         this.tagTypes = tagTypes;
      }

      public Set<String> getPolicies() {
         return policies;
      }

      public Set<String> getTagTypes() {
         return tagTypes;
      }

      public static class Builder {
         private Set<String> policies;
         private Set<String> tagTypes;

         public Builder setPolicies(Set<String> policies) {
            this.policies = policies;
            return this;
         }

         public Builder setTagTypes(Set<String> tagTypes) {
            this.tagTypes = tagTypes;
            return this;
         }

         public FilterSpec build() {
            return new FilterSpec(policies, tagTypes);
         }
      }
   }
}
