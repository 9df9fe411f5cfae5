/*
 * Wraps an AD failure as a CPException reported with fault type AD_FAULT_FATAL, in contrast to
 * CPAdConnectionException's retryable type. Both constructors pass the cause to CPException.
 */
package com.vmware.daas.cloneprep.ad;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.service.AdConfig;
import com.vmware.daas.cloneprep.service.Fault;

public class CPAdsException extends CPException {

   private static final long serialVersionUID = 4178218628302061750L;

   public CPAdsException(Throwable cause, AdConfig.AdConnectionSpec adConnSpec, String containerDn) {
      super(cause);
   }

   public CPAdsException(Throwable cause, AdConfig.AdConnectionSpec adConnSpec, String containerDn,
            String computerAccountName) {
      super(cause);
   }

   @Override
   public Fault.FaultType getFaultType() {
      return Fault.FaultType.AD_FAULT_FATAL;
   }


}
