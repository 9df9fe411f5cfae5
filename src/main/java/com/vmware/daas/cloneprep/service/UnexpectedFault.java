/*
 * A ClonePrepFault subtype that always carries a cause along with its message.
 */
package com.vmware.daas.cloneprep.service;

public class UnexpectedFault extends ClonePrepFault {
   private static final long serialVersionUID = 1L;

   public UnexpectedFault(final String message, final Throwable cause) {
      super(message, cause);
   }
}
