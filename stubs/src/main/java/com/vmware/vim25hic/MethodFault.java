// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

/**
 * Only faultMessage exists here, while the vim25 MethodFault also carries faultCause.
 */
public class MethodFault {

   protected List<LocalizableMessage> faultMessage;

   public List<LocalizableMessage> getFaultMessage() {
      if (faultMessage == null) {
         faultMessage = new ArrayList<>();
      }
      return faultMessage;
   }
}
