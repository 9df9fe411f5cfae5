/*
 * Specialises the unsupported-version exception for hosts, passing the minimum supported and the
 * found version to the base class and reporting UNSUPPORTED_HOST_VERSION as the fault type.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.service.Fault;
import com.vmware.daas.vimclient.Version;

/**
 * Exception thrown when host version ( inside VC ) is not supported.
 */
public class CPUnsupportedHostVersionException extends CPUnsupportedVersionException {

   private static final long serialVersionUID = -8074307071752039055L;

   public CPUnsupportedHostVersionException(final Version minSupportedVer, final Version thisVcVer) {
      super(minSupportedVer, thisVcVer);
   }

   @Override
   public Fault.FaultType getFaultType() {
      return Fault.FaultType.UNSUPPORTED_HOST_VERSION;
   }
}
