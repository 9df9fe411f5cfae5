/*
 * Connection-level AD failure whose fault type is AD_FAULT_RETRYABLE, which getAdHealth reads
 * through getDetail.
 */
package com.solbevo.daas.cloneprep.ad;

import com.solbevo.daas.cloneprep.common.CPConnectionException;
import com.solbevo.daas.cloneprep.service.AdConfig;
import com.solbevo.daas.cloneprep.service.Fault;

public class CPAdConnectionException extends CPConnectionException {
   private static final long serialVersionUID = 701567143821854589L;

   public CPAdConnectionException(Throwable cause, AdConfig.AdConnectionSpec adConnSpec) {
      super(cause);
   }

   public Fault.FaultType getFaultType() {
      return Fault.FaultType.AD_FAULT_RETRYABLE;
   }
}
