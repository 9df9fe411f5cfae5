// Stand-in for the VLSI bindings' fault (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.fault;

import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;

public class UnexpectedFault extends ViewRuntimeFault {
   private static final long serialVersionUID = 1L;

   private String[] causeStackTrace;
   private String causeString;
   private MapEntry[] errorAttributes;
   private String errorCode;
   private String errorMessage;

   public void setCauseStackTrace(String[] causeStackTrace) {
      this.causeStackTrace = causeStackTrace;
   }

   public String getCauseString() {
      return causeString;
   }

   public void setCauseString(String causeString) {
      this.causeString = causeString;
   }

   public void setErrorAttributes(MapEntry[] errorAttributes) {
      this.errorAttributes = errorAttributes;
   }

   public void setErrorCode(String errorCode) {
      this.errorCode = errorCode;
   }

   public void setErrorMessage(String errorMessage) {
      this.errorMessage = errorMessage;
   }
}
