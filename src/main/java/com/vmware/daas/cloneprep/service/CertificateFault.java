/*
 * A ClonePrepFault raised for certificate failures.
 */
package com.vmware.daas.cloneprep.service;

public class CertificateFault extends ClonePrepFault {
   private static final long serialVersionUID = 1L;

   public CertificateFault(final String message, final Throwable cause) {
      super(message, cause);
   }
}
