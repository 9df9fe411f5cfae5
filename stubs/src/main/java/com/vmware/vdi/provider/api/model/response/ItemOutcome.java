// Stand-in for the provider API type (no registry serves it): written from its callers.
package com.vmware.vdi.provider.api.model.response;

/** The result of an operation for one of the items of its request. */
public class ItemOutcome<T> {
   private final T result;

   public ItemOutcome(T result) {
      this.result = result;
   }

   public T getResult() {
      return result;
   }

   @Override
   public String toString() {
      return String.valueOf(result);
   }
}
