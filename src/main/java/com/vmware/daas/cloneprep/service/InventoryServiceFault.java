/*
 * The fault VcInventory queries declare, built either from a message or from a cause alone.
 */
package com.vmware.daas.cloneprep.service;

public class InventoryServiceFault extends ClonePrepFault {
   private static final long serialVersionUID = 1L;

   public InventoryServiceFault(final String message) {
      super(message);
   }

   public InventoryServiceFault(final Throwable cause) {
      super(cause);
   }
}
