// Stand-in for the VLSI bindings' fault (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.fault;

public class InvalidQuery extends ViewRuntimeFault {
   private static final long serialVersionUID = 1L;

   private String errorMessage;

   public void setErrorMessage(String errorMessage) {
      this.errorMessage = errorMessage;
   }
}
