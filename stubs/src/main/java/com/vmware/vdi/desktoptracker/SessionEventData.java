// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.desktoptracker;

public class SessionEventData {

   public enum SessionState {
      TYPE_CONNECT, TYPE_DISCONNECT;
   }
}
