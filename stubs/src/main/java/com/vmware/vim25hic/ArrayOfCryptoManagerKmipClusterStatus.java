// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfCryptoManagerKmipClusterStatus {

   protected List<CryptoManagerKmipClusterStatus> cryptoManagerKmipClusterStatus;

   public List<CryptoManagerKmipClusterStatus> getCryptoManagerKmipClusterStatus() {
      if (cryptoManagerKmipClusterStatus == null) {
         cryptoManagerKmipClusterStatus = new ArrayList<>();
      }
      return cryptoManagerKmipClusterStatus;
   }
}
