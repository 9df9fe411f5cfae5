// Stand-in for the VLSI bindings' fault (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.fault;

public class InvalidType extends ViewRuntimeFault {
   private static final long serialVersionUID = 1L;

   private String errorMessage;
   private String expectedType;
   private String parameterName;

   public void setErrorMessage(String errorMessage) {
      this.errorMessage = errorMessage;
   }

   public void setExpectedType(String expectedType) {
      this.expectedType = expectedType;
   }

   public void setParameterName(String parameterName) {
      this.parameterName = parameterName;
   }
}
