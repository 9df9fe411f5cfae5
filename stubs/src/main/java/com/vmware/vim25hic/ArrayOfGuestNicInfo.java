// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfGuestNicInfo {

   protected List<GuestNicInfo> guestNicInfo;

   public List<GuestNicInfo> getGuestNicInfo() {
      if (guestNicInfo == null) {
         guestNicInfo = new ArrayList<>();
      }
      return guestNicInfo;
   }
}
