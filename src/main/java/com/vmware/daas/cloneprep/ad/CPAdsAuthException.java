/*
 * Wraps an Active Directory authentication failure for a computer account and passes the cause and
 * connection context to CPAdsException unchanged.
 */
package com.vmware.daas.cloneprep.ad;

import com.vmware.daas.cloneprep.service.AdConfig;
import com.vmware.daas.cloneprep.service.Fault;

public class CPAdsAuthException extends CPAdsException {
   private static final long serialVersionUID = 4188218628882061750L;

   public CPAdsAuthException(Throwable cause, AdConfig.AdConnectionSpec adConnSpec, String containerDn,
            String computerAccountName) {
      super(cause, adConnSpec, containerDn, computerAccountName);
   }

   /**
    * Overrides the fatal default in CPAdsException, so authentication failures carry their own
    * fault type.
    */
   @Override
   public Fault.FaultType getFaultType() {
      return Fault.FaultType.AD_FAULT_AUTHENTICATION;
   }
}
