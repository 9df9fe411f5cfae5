// Stand-in for the product's session client (no registry serves it): the agents and sessions it reaches are hosts; written from its callers.
package com.vmware.vdi.sessionclientapi;

public class SDMessage {

   /** Load balancing settings of an RDS host. */
   public enum RDSH_LB_SETTINGS {
      DISABLE_INDEX(-1);

      private final int value;

      RDSH_LB_SETTINGS(int value) {
         this.value = value;
      }

      public int getValue() {
         return value;
      }
   }
}
