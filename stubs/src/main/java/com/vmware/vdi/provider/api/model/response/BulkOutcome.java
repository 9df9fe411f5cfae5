// Stand-in for the provider API type (no registry serves it): written from its callers.
package com.vmware.vdi.provider.api.model.response;

import java.util.List;

/**
 * Outcome of an operation on several items: the overall status, the items that were done and,
 * when it failed, the error.
 */
public class BulkOutcome<T> implements OperationOutcome {
   private final OperationStatus status;
   private final List<ItemOutcome<T>> items;
   private final Throwable exception;

   public BulkOutcome(OperationStatus status, List<ItemOutcome<T>> items, Throwable exception) {
      this.status = status;
      this.items = items;
      this.exception = exception;
   }

   @Override
   public OperationStatus getStatus() {
      return status;
   }

   public List<ItemOutcome<T>> getItems() {
      return items;
   }

   public Throwable getException() {
      return exception;
   }

   @Override
   public String toString() {
      return getClass().getSimpleName() + "[status=" + status + ", items=" + items
            + (exception == null ? "" : ", error=" + exception.getMessage()) + "]";
   }
}
