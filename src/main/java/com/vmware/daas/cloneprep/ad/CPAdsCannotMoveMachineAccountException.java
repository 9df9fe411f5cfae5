/*
 * Wraps an Active Directory failure that is reported as a machine-account move fault, and passes
 * the cause and context straight to CPAdsException.
 */
package com.vmware.daas.cloneprep.ad;

import com.vmware.daas.cloneprep.service.AdConfig;
import com.vmware.daas.cloneprep.service.Fault;

public class CPAdsCannotMoveMachineAccountException extends CPAdsException {

   public CPAdsCannotMoveMachineAccountException(Throwable cause, AdConfig.AdConnectionSpec adConnSpec, String containerDn,
            String computerAccountName) {
      super(cause, adConnSpec, containerDn, computerAccountName);
   }

   /**
    * Overrides the fatal default with the cannot-move fault type.
    */
   @Override
   public Fault.FaultType getFaultType() {
      return Fault.FaultType.AD_FAULT_CANNOT_MOVE_MACHINE_ACCT;
   }
}
