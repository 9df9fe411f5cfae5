// Stand-in for the VLSI bindings' fault (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.fault;

import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;

public class PartialFailureFault extends ViewRuntimeFault {
   private static final long serialVersionUID = 1L;

   private String errorMessage;
   private int resultCount;
   private PartialFailureFaultResult[] results;
   private int successCount;

   public void setErrorMessage(String errorMessage) {
      this.errorMessage = errorMessage;
   }

   public void setResultCount(int resultCount) {
      this.resultCount = resultCount;
   }

   public PartialFailureFaultResult[] getResults() {
      return results;
   }

   public void setResults(PartialFailureFaultResult[] results) {
      this.results = results;
   }

   public void setSuccessCount(int successCount) {
      this.successCount = successCount;
   }

   public static class PartialFailureFaultResult extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Exception fault;
      public Object result;

      public PartialFailureFaultResult() {
      }

      public PartialFailureFaultResult(Exception fault, Object result) {
         this.fault = fault;
         this.result = result;
      }

      public Exception getFault() {
         return fault;
      }
   }
}
