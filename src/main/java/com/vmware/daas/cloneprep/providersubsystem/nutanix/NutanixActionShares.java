/*
 * Action shares whose only addition is fixing the provider type to Nutanix_Prism for the
 * CpeActionShares base.
 */
package com.vmware.daas.cloneprep.providersubsystem.nutanix;

import com.vmware.daas.cloneprep.action.cpe.CpeActionShares;
import com.vmware.daas.cloneprep.model.cpe.ProviderType;

/**
 * Action shares for the Nutanix provider.
 */
public class NutanixActionShares extends CpeActionShares {

   public NutanixActionShares() {
      super(ProviderType.Nutanix_Prism);
   }
}
