/*
 * Supplies the one ServerUtil subclass for Pod info objects, bound to that type by its class
 * literal.
 */
package com.vmware.vdi.vlsi.server.vdi.federation;

import com.vmware.vdi.vlsi.binding.vdi.federation.Pod;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the Pod data objects onto the directory through their entity definitions.
 */
public class PodUtil {
   public static class PodInfoUtil extends ServerUtil<Pod.PodInfo> {
      public PodInfoUtil() {
         super(Pod.PodInfo.class);
      }
   }
}
