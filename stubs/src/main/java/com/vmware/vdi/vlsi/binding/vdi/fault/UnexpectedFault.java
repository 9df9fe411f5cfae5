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

   public String[] getCauseStackTrace() {
      return causeStackTrace;
   }

   public void setCauseStackTrace(String[] causeStackTrace) {
      this.causeStackTrace = causeStackTrace;
   }

   public String getCauseString() {
      return causeString;
   }

   public void setCauseString(String causeString) {
      this.causeString = causeString;
   }

   public MapEntry[] getErrorAttributes() {
      return errorAttributes;
   }

   public void setErrorAttributes(MapEntry[] errorAttributes) {
      this.errorAttributes = errorAttributes;
   }

   public String getErrorCode() {
      return errorCode;
   }

   public void setErrorCode(String errorCode) {
      this.errorCode = errorCode;
   }

   public String getErrorMessage() {
      return errorMessage;
   }

   public void setErrorMessage(String errorMessage) {
      this.errorMessage = errorMessage;
   }
}
