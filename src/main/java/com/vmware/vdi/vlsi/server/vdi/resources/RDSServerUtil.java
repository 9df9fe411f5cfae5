/*
 * Ties the shared ServerUtil base to four RDSServer binding types, one nested subclass each: the
 * server info, its state and summary views, and the register spec. Each constructor passes its own
 * class literal up, so the superclass knows at run time the type that its erased type parameter
 * names. None of the subclasses adds state or behavior.
 */
package com.vmware.vdi.vlsi.server.vdi.resources;

import com.vmware.vdi.vlsi.binding.vdi.resources.RDSServer;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the RDSServer data objects onto the directory through their entity definitions.
 */
public class RDSServerUtil {
   public static class RDSServerInfoUtil extends ServerUtil<RDSServer.RDSServerInfo> {
      public RDSServerInfoUtil() {
         super(RDSServer.RDSServerInfo.class);
      }
   }

   public static class RDSServerStateViewUtil extends ServerUtil<RDSServer.RDSServerStateView> {
      public RDSServerStateViewUtil() {
         super(RDSServer.RDSServerStateView.class);
      }
   }

   public static class RDSServerSummaryViewUtil extends ServerUtil<RDSServer.RDSServerSummaryView> {
      public RDSServerSummaryViewUtil() {
         super(RDSServer.RDSServerSummaryView.class);
      }
   }

   public static class RegisterSpecUtil extends ServerUtil<RDSServer.RegisterSpec> {
      public RegisterSpecUtil() {
         super(RDSServer.RegisterSpec.class);
      }
   }
}
