/*
 * A ClonePrepFault subtype built from a message alone, with no cause attached.
 */
package com.vmware.daas.cloneprep.service;

public class ClonePrepInvalidProgressListenerFault extends ClonePrepFault {
   private static final long serialVersionUID = 1L;

   public ClonePrepInvalidProgressListenerFault(final String message) {
      super(message);
   }
}
