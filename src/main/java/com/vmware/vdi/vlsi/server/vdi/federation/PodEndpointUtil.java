/*
 * Supplies the single ServerUtil subclass for PodEndpoint info objects; its no-argument
 * constructor binds it to that class literal.
 */
package com.vmware.vdi.vlsi.server.vdi.federation;

import com.vmware.vdi.vlsi.binding.vdi.federation.PodEndpoint;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the PodEndpoint data objects onto the directory through their entity definitions.
 */
public class PodEndpointUtil {
   public static class PodEndpointInfoUtil extends ServerUtil<PodEndpoint.PodEndpointInfo> {
      public PodEndpointInfoUtil() {
         super(PodEndpoint.PodEndpointInfo.class);
      }
   }
}
