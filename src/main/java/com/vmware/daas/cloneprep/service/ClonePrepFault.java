/*
 * Checked base for the service's faults; AdFault and CertificateFault extend it.
 */
package com.vmware.daas.cloneprep.service;

/**
 * A fault that the service's API reports to its client.
 */
public class ClonePrepFault extends Exception {
   private static final long serialVersionUID = 1L;

   public ClonePrepFault(final String message) {
      super(message);
   }

   public ClonePrepFault(final String message, final Throwable cause) {
      super(message, cause);
   }

   /**
    * When built from a cause alone, the message is the cause's toString, or null when the cause is
    * null.
    */
   public ClonePrepFault(final Throwable cause) {
      super(cause);
   }
}
