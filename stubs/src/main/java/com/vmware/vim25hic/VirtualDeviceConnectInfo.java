// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class VirtualDeviceConnectInfo implements java.io.Serializable {

   protected boolean connected;

   public boolean isConnected() {
      return connected;
   }

   public void setConnected(boolean value) {
      this.connected = value;
   }
}
