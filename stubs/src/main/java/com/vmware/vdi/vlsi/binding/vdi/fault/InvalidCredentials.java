// Stand-in for the VLSI bindings' fault (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.fault;

import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;

public class InvalidCredentials extends ViewRuntimeFault {
   private static final long serialVersionUID = 1L;

   private MapEntry[] errorAttributes;
   private String errorCode;

   public void setErrorAttributes(MapEntry[] errorAttributes) {
      this.errorAttributes = errorAttributes;
   }

   public void setErrorCode(String errorCode) {
      this.errorCode = errorCode;
   }
}
