// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.coreadmin.monitor;

import com.vmware.vdi.coreadmin.monitor.MessageClientHealthInfo.MCHealthStatus;

public class MessageClientHealthInfo {

   public static class MCHealthStatus {
   }

   public MCHealthStatus getMessageClientStatus() { return null; }
}
