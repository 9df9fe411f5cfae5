// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.coreadmin.monitor;

import java.util.List;

public class MessageClientMonitor {

   public static List<MessageClientHealthInfo> getAllMessageClientInfo() { return null; }
}
