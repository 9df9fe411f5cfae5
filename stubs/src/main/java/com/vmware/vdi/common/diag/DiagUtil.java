// Stand-in for the product's diagnostics messaging (no registry serves it): messaging is a host; written from its callers.
package com.vmware.vdi.common.diag;

import com.vmware.vdi.mfwj.MessageHandler;
import com.vmware.vdi.mfwj.PropertyBag;

public class DiagUtil {

   public static int sendDiagMsg(String messageName, PropertyBag request, PropertyBag response) {
      return MessageHandler.SendMsg("ws_diag", messageName, request, response);
   }
}
