// Stand-in for the product's VC server wrapper (no registry serves it): the VC server is a host; written from its callers.
package com.vmware.vdi.vcwrapper;

import com.vmware.vdi.adamwrapper.objects.VC;

public class VCInventoryUtils {

   /** The version of the VC server, read through a session with it. */
   public static String getVersion(VC vc) {
      return new Connection4(vc.getServerName(), VC.getPortFromURL(vc.getUrl())).getVersion();
   }
}
