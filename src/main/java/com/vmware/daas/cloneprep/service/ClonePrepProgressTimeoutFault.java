/*
 * A message-only ClonePrepFault subtype that getRequestProgress declares, besides the
 * invalid-parameter fault.
 */
package com.vmware.daas.cloneprep.service;

public class ClonePrepProgressTimeoutFault extends ClonePrepFault {
   private static final long serialVersionUID = 1L;

   public ClonePrepProgressTimeoutFault(final String message) {
      super(message);
   }
}
