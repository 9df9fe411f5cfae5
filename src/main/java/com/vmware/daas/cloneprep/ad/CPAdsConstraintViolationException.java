/*
 * Wraps an Active Directory constraint violation on a computer account and reports it under its
 * own fault type, not the fatal default.
 */
package com.vmware.daas.cloneprep.ad;

import com.vmware.daas.cloneprep.service.AdConfig;
import com.vmware.daas.cloneprep.service.Fault;

public class CPAdsConstraintViolationException extends CPAdsException {
   /**
    * A fixed value, so Java serialization does not rely on a computed default.
    */
   private static final long serialVersionUID = 4188218627883061750L;

   public CPAdsConstraintViolationException(Throwable cause, AdConfig.AdConnectionSpec adConnSpec, String containerDn,
            String computerAccountName) {
      super(cause, adConnSpec, containerDn, computerAccountName);
   }

   @Override
   public Fault.FaultType getFaultType() {
      return Fault.FaultType.AD_FAULT_CONSTRAINT_VIOLATION;
   }
}
