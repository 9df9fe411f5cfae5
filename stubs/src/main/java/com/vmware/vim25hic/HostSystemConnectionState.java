// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public enum HostSystemConnectionState {

   CONNECTED("connected"),
   NOT_RESPONDING("notResponding"),
   DISCONNECTED("disconnected");

   private final String value;

   HostSystemConnectionState(String value) {
      this.value = value;
   }

   public String value() {
      return value;
   }

   public static HostSystemConnectionState fromValue(String v) {
      for (HostSystemConnectionState c : values()) {
         if (c.value.equals(v)) {
            return c;
         }
      }
      throw new IllegalArgumentException(v);
   }
}
