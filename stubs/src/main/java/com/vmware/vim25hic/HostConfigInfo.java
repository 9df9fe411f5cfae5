// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class HostConfigInfo {

   protected List<Byte> certificate;

   public List<Byte> getCertificate() {
      if (certificate == null) {
         certificate = new ArrayList<>();
      }
      return certificate;
   }
}
