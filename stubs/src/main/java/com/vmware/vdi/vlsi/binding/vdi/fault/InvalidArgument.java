// Stand-in for the VLSI bindings' fault (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.fault;

public class InvalidArgument extends ViewRuntimeFault {
   private static final long serialVersionUID = 1L;

   private String errorMessage;
   private String parameterName;

   public InvalidArgument() {
   }

   public InvalidArgument(String parameterName, String message) {
      this.parameterName = parameterName;
      setMessage(message);
   }

   public void setErrorMessage(String errorMessage) {
      this.errorMessage = errorMessage;
   }

   public void setParameterName(String parameterName) {
      this.parameterName = parameterName;
   }
}
