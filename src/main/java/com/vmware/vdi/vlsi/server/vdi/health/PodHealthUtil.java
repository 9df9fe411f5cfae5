/*
 * Supplies the ServerUtil subclass for pod endpoint health data, the only PodHealth type that has
 * a util here.
 */
package com.vmware.vdi.vlsi.server.vdi.health;

import com.vmware.vdi.vlsi.binding.vdi.health.PodHealth;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the PodHealth data objects onto the directory through their entity definitions.
 */
public class PodHealthUtil {
   public static class PodEndpointHealthDataUtil extends ServerUtil<PodHealth.PodEndpointHealthData> {
      public PodEndpointHealthDataUtil() {
         super(PodHealth.PodEndpointHealthData.class);
      }
   }
}
