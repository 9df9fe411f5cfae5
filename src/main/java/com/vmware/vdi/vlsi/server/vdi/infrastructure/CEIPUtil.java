/*
 * Supplies the ServerUtil subclass for CEIP info objects from its class literal.
 */
package com.vmware.vdi.vlsi.server.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.CEIP;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the CEIP data objects onto the directory through their entity definitions.
 */
public class CEIPUtil {
   public static class CEIPInfoUtil extends ServerUtil<CEIP.CEIPInfo> {
      public CEIPInfoUtil() {
         super(CEIP.CEIPInfo.class);
      }
   }
}
