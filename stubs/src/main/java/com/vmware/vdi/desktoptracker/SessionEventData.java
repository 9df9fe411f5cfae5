// Stand-in for the product's desktop tracker (no registry serves it): a cache of what the pod's agents report; written from its callers.
package com.vmware.vdi.desktoptracker;

public class SessionEventData {

   public enum SessionState {
      TYPE_CONNECT, TYPE_DISCONNECT;

      /** The state as a session reports it: CONNECTED or DISCONNECTED. */
      @Override
      public String toString() {
         return this == TYPE_CONNECT ? "CONNECTED" : "DISCONNECTED";
      }
   }
}
