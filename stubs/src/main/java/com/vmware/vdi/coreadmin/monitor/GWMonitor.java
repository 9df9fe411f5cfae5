// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.coreadmin.monitor;

public class GWMonitor {

   public int getUnrecognizedXMLApiRequestsCount() { return 0; }
   public int getUnrecognizedBlastRequestsCount() { return 0; }
   public int getUnrecognizedPcoipRequestsCount() { return 0; }
   public int getUnrecognizedTunnelRequestsCount() { return 0; }
   public String getGatewayAddr() { return null; }
   public Object getGatewayVersion() { return null; }
   public String getGatewayZone() { return null; }
   public Object getGatewayType() { return null; }
   public boolean isInfoStale() { return false; }
   public Object getNumActiveConnections() { return null; }
   public Object getNumPCOIPConnections() { return null; }
   public Object getNumBlastConnections() { return null; }
   public String getGatewayStatus() { return null; }
   public Object getLastUpdateTime() { return null; }
}
