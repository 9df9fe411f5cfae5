/*
 * Wraps an AD connection failure as a CPConnectionException whose fault type is always
 * AD_FAULT_RETRYABLE, and getAdHealth catches it to choose its health description.
 */
package com.vmware.daas.cloneprep.ad;

import com.vmware.daas.cloneprep.common.CPConnectionException;
import com.vmware.daas.cloneprep.service.AdConfig.AdConnectionSpec;
import com.vmware.daas.cloneprep.service.Fault.FaultType;

public class CPAdConnectionException
      extends CPConnectionException {
   private static final long serialVersionUID = 701567143821854589L;

   public CPAdConnectionException(Throwable cause, AdConnectionSpec adConnSpec) {
      super(cause);
   }

   public FaultType getFaultType() {
      return FaultType.AD_FAULT_RETRYABLE;
   }
}
