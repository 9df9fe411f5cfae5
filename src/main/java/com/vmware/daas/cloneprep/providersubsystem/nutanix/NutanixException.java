/*
 * Provider error tagged with Nutanix_Prism. The code that raises it sets the fault type
 * afterwards, and both setters write the same inherited fault field.
 */
package com.vmware.daas.cloneprep.providersubsystem.nutanix;

import com.vmware.daas.cloneprep.model.cpe.ProviderType;
import com.vmware.daas.cloneprep.providersubsystem.ProviderException;
import com.vmware.daas.cloneprep.service.Fault;

/**
 * A failed call to the Nutanix provider. The caller sets the fault type it read from the error.
 */
public class NutanixException extends ProviderException {
   private static final long serialVersionUID = 1L;

   public NutanixException(final String message) {
      super(ProviderType.Nutanix_Prism, message);
   }

   public NutanixException(final String message, final Throwable cause) {
      super(ProviderType.Nutanix_Prism, message, cause);
   }

   /**
    * Identical to setFaultType; either one overwrites the fault field.
    */
   public void setFault(final Fault.FaultType faultType) {
      this.fault = faultType;
   }

   public void setFaultType(final Fault.FaultType faultType) {
      this.fault = faultType;
   }
}
