/*
 * Supplies the ServerUtil subclass for PodFederation info objects; the class literal given to the
 * superclass must match the type parameter.
 */
package com.vmware.vdi.vlsi.server.vdi.federation;

import com.vmware.vdi.vlsi.binding.vdi.federation.PodFederation;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the PodFederation data objects onto the directory through their entity definitions.
 */
public class PodFederationUtil {
   public static class PodFederationInfoUtil extends ServerUtil<PodFederation.PodFederationInfo> {
      public PodFederationInfoUtil() {
         super(PodFederation.PodFederationInfo.class);
      }
   }
}
