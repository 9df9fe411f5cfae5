/*
 * Holds ServerUtil subclasses for VirtualCenter info and spec objects. Each no-argument
 * constructor binds its util to one type, so a spec util cannot serve an info object.
 */
package com.vmware.vdi.vlsi.server.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.VirtualCenter;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the VirtualCenter data objects onto the directory through their entity definitions.
 */
public class VirtualCenterUtil {
   public static class VirtualCenterInfoUtil extends ServerUtil<VirtualCenter.VirtualCenterInfo> {
      public VirtualCenterInfoUtil() {
         super(VirtualCenter.VirtualCenterInfo.class);
      }
   }

   public static class VirtualCenterSpecUtil extends ServerUtil<VirtualCenter.VirtualCenterSpec> {
      public VirtualCenterSpecUtil() {
         super(VirtualCenter.VirtualCenterSpec.class);
      }
   }
}
