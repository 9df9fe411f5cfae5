// Stand-in for the provider API type (no registry serves it): written from its callers.
package com.vmware.vdi.provider.api.model.response;

import java.util.concurrent.CompletableFuture;

/** A started operation: its id and the outcome it completes with. */
public class OperationHandle<T extends OperationOutcome> {
   private final String operationId;
   private final CompletableFuture<T> outcome;

   public OperationHandle(String operationId, CompletableFuture<T> outcome) {
      this.operationId = operationId;
      this.outcome = outcome;
   }

   public String getOperationId() {
      return operationId;
   }

   public CompletableFuture<T> getOutcome() {
      return outcome;
   }

   @Override
   public String toString() {
      return "OperationHandle[" + operationId + ", done=" + outcome.isDone() + "]";
   }
}
