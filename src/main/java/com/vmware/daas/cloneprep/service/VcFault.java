/*
 * A ClonePrepFault subtype that always wraps a cause with its message.
 */
package com.vmware.daas.cloneprep.service;

public class VcFault extends ClonePrepFault {
   private static final long serialVersionUID = 1L;

   public VcFault(final String message, final Throwable cause) {
      super(message, cause);
   }
}
